/*
 * Polls the Elasticsearch node-stats endpoint on a daemon timer and hands each parsed response to
 * a parser chosen by configuration. The parser is created once in the static initialiser and
 * shared by all instances. Each tick rereads the enable switch, fetches the URL over HTTP, parses
 * the body as JSON and calls the processor.
 */
package kd.bos.monitor.postfunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

import kd.bos.context.OperationContextCreator;
import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.postfunction.es.ESStatsProcessor;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.HttpClientUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 1、定时采集es的stats中的nodes项；
 *               2、由配置[monitor.collectes.enable]控制是否开启，默认是关闭；
 *               3、定时任务时间间隔是10秒；
 *               4、解析类由配置[monitor.collectes.statsparser]控制，默认实现是：kd.bos.monitor.postfunction.es.ESStatsV5Processor;
 *                  可以自定义解析方式；
 *               5、将结果放入到静态变量中，并注册为metrics；
 */
@PostFunction
public class ESStatsCollectFunc implements PostFunc {

    private Timer timer = new Timer("ESStats-collector", true);
    private static Logger logger = LoggerFactory.getLogger(ESStatsCollectFunc.class);

    private static ESStatsProcessor processor = null;
    private static int interval = 10;
    static {
        // Defaults to ESStatsV5Processor; any other class named here needs a public no-argument
        // constructor and must implement ESStatsProcessor, since newInstance and a cast are used.
        String processorClassName = ConfigurationUtil.getString("monitor.collectes.statsparser", "kd.bos.monitor.postfunction.es.ESStatsV5Processor");
        try {
            Class<?> cls = Class.forName(processorClassName);
            processor = (ESStatsProcessor) cls.newInstance();
        } catch (ClassNotFoundException e) {
            logger.error("class not found", e);
        } catch (InstantiationException e) {
            logger.error("static block exception", e);
        } catch (IllegalAccessException e) {
            logger.error("illegal access exception", e);
        }
    }

    @Override
    public void start() {
        // Both the first delay and the period are interval seconds, 10 here, and schedule uses
        // fixed-delay timing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read on every tick, so the switch can change at runtime without a restart; while
                // off, the task wakes and does nothing.
                boolean enable = ConfigurationUtil.getBoolean("monitor.collectes.enable", false);
                if (enable) {
                    OperationContextCreator.getOrCreateForBos();
                    String esUrl = System.getProperty(MonitorConfigKeys.KEY_ES_URL);
                    String statUrl = esUrl + "_nodes/stats?pretty";
                    try {
                        String result = HttpClientUtils.get(statUrl);
                        JSONObject json = JSON.parseObject(result);
                        processor.parse(json);
                    } catch (Exception ex) {
                        // Catching here keeps the timer alive, since an exception escaping a
                        // TimerTask ends the Timer thread.
                        logger.error("schedule collect es error,", ex);
                    }
                }
            }
        }, interval * 1000, interval * 1000);
    }

}
