// Stand-in for the host platform: the Spring context it loads from the modules' Spring files.
package org.selveno.services;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class SpringContextSingleton {

    private static ApplicationContext context;

    private SpringContextSingleton() {
    }

    public static synchronized ApplicationContext getContext() {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");
        }
        return context;
    }

    public static Object getBean(String name) {
        return getContext().getBean(name);
    }
}
