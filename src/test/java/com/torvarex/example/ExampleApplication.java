/*
 * Starts the example host as a Spring Boot application without a web server and registers
 * SpiderApplicationContextInitializer before run. It prints the GreetingService result for each
 * command-line argument, then closes the context through try-with-resources. SpiderServerHooksTest
 * runs main with two names and checks the printed plugin output.
 */
package com.torvarex.example;

import com.torvarex.plugin.annotation.EnableSpiderPlugins;
import com.torvarex.plugin.configuration.SpiderApplicationContextInitializer;
import com.torvarex.plugin.test.AllAcceptedListener;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * The example host: loads the plugin jars of spider.plugin.dir, then greets each argument.
 */
@SpringBootApplication
@EnableSpiderPlugins
@Import(AllAcceptedListener.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        // Must be added before run so it takes part in preparing the context.
        application.addInitializers(new SpiderApplicationContextInitializer());
        try (ConfigurableApplicationContext context = application.run(args)) {
            GreetingService service = context.getBean(GreetingService.class);
            // With no arguments nothing is printed, but the context is still started and closed.
            for (String name : args) {
                System.out.println(service.greet(name));
            }
        }
    }
}
