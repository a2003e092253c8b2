/*
 * Holds the '+' character that brackets a region name inside AlgoX proxy paths.
 */
package kd.bos.monitor;

public class MonitorCommonKeys 
{
	  public static final char ALGOX_REGION_SPLIT = '+';
}
