package com.teldatro.jobhub.sdk.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Owns the task uri: bean://{app}/{bean} for a bean of this application, kafka://{topic}/{partKey}/{bean}
 * for a Kafka channel. Runs the JobTaskListener bean that a uri names.
 */
@Component("com.teldatro.jobhub.sdk.client.DelayTaskExecutor")
@JobClientActive
public class DelayTaskExecutor implements SpringBeanUriGetter, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DelayTaskExecutor.class);

    @Value("${JOBHUB_CLIENT_APP:${spring.application.name}}")
    private String app;

    @Autowired
    private BeanLookup beanLookup;

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public String springBean(String bean) {
        return "bean://" + app + "/" + bean;
    }

    public static String kafkaChannel(String topic, String partKey, String bean) {
        return "kafka://" + topic + "/" + partKey + "/" + bean;
    }

    /**
     * Looks the bean named by the last path segment of the uri up in the application context, else
     * through BeanLookup; a bean that is missing or no JobTaskListener throws.
     */
    public void execute(JobContext context, JobLog jobLog) {
        String uri = context.uri();
        String bean = uri.substring(uri.lastIndexOf('/') + 1);
        Object object = applicationContext.containsBean(bean) ? applicationContext.getBean(bean) : beanLookup.lookup(bean);
        if (!(object instanceof JobTaskListener)) {
            throw new IllegalStateException("no " + JobTaskListener.class.getName() + " bean: " + bean + ", uri: " + uri);
        }
        log.info("execute " + uri);
        ((JobTaskListener) object).on(context, jobLog);
    }
}
