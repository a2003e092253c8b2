/*
 * Follows the same flow as the parent processor but sends a DELETE instead of a GET, so subclasses
 * provide only the path and the reply conversion. Any failure inside the try is rethrown as a
 * RuntimeException.
 */
package kd.bos.monitor.mq.rabbit.processor;

import kd.bos.monitor.mq.rabbit.ConfigPicker;
import kd.bos.monitor.mq.rabbit.RabbitRestTool;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public abstract class AbstractRabbitmqDeleteActionProcessor  extends AbstractRabbitmqActionProcessor{
	
	
	@Override
	public String process(RabbitmqAction mqAction) {
		ConfigPicker cp =new ConfigPicker();
		String host=cp.getHost();
		String user=cp.getUser();
		String password=cp.getPassword();
		int port=Integer.parseInt(cp.getWebPort());
		try {
			String result = RabbitRestTool.deleteRestfulResult(host,port,getApi(mqAction),user,password);
			return buildJson(result);
		} catch (Exception e) {
			
			throw new RuntimeException(e);
		}
	}
	
}
