// Stand-in for the BOS platform's kd.bos.exception.BosErrorCode: the error codes the monitor throws with.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "JSON parsing error: {0}");
    public static final ErrorCode mqServerConfiguration =
            new ErrorCode("bos.mqServerConfiguration", "MQ server configuration error: {0}");
    public static final ErrorCode rabbitmqConfiguration =
            new ErrorCode("bos.rabbitmqConfiguration", "RabbitMQ configuration error: {0}");
}
