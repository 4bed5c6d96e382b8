/*
 * Checks three ways of starting the hooks against the packaged example plugin in target/plugins:
 * the initializer used by ExampleApplication.main, an ApplicationStartedEventListener and a
 * servlet context listener. Each test changes process-wide state: the spider.plugin.dir property
 * and the thread's context class loader. Setup saves both and teardown puts them back.
 */
package com.torvarex.plugin.configuration;

import com.torvarex.example.ExampleApplication;
import com.torvarex.example.GreetingService;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockServletContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Each start hook loads the example plugin jar of spider.plugin.dir.
 */
@ExtendWith(OutputCaptureExtension.class)
class SpiderServerHooksTest {

    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    private String pluginDir;

    @BeforeEach
    void pointAtTheExamplePlugin() {
        // setProperty returns the earlier value, or null if there was none; restore uses it to
        // choose between clearing and resetting.
        pluginDir = System.setProperty("spider.plugin.dir", "target/plugins");
    }

    @AfterEach
    void restore() {
        // Loading a plugin wraps the context class loader, so without this reset later tests would
        // still see the example plugin's classes.
        Thread.currentThread().setContextClassLoader(classLoader);
        if (pluginDir == null) {
            System.clearProperty("spider.plugin.dir");
        } else {
            System.setProperty("spider.plugin.dir", pluginDir);
        }
    }

    @Test
    void exampleHostLoadsThePluginThroughTheInitializer(CapturedOutput output) {
        ExampleApplication.main(new String[]{"Ann", "Bob"});
        // For each name the before filter uppercases it, the listener prints it, and the after
        // filter adds the suffix to the greeting.
        assertThat(output).contains("example plugin heard ANN\nHello, ANN (example plugin)\n",
                "example plugin heard BOB\nHello, BOB (example plugin)\n");
    }

    @Test
    void applicationStartedEventListenerLoadsThePlugin() {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        application.addListeners(new ApplicationStartedEventListener());
        try (ConfigurableApplicationContext context = application.run()) {
            // "Cy" becomes "CY" before greet runs, which shows the plugin's filters were applied
            // through this listener as well.
            assertThat(context.getBean(GreetingService.class).greet("Cy")).isEqualTo("Hello, CY (example plugin)");
        }
    }

    @Test
    void servletContextListenerLoadsThePlugin() throws ClassNotFoundException {
        new SpiderServletContextListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
        // Passes only if the listener installed a context loader that can find the plugin class.
        // Passing false skips the class's static initialization.
        Class.forName("com.torvarex.configure.ExamplePlugin", false, Thread.currentThread().getContextClassLoader());
    }
}
