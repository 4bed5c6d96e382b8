/*
 * Starts one annotation-config context for the whole class, holding a demo service and several
 * plugin beans, and checks through the service how plugins change calls. It covers before filters
 * replacing arguments, after filters seeing arguments and result, listeners, @Order, several
 * expressions on one class, two ways of switching a plugin off, and exceptions passing through. It
 * also queries SpiderPluginOperationSource directly. Because the context is static, all tests
 * share the same plugin instances.
 */
package com.torvarex.plugin.interceptor;

import com.torvarex.plugin.annotation.EnableSpiderPlugins;
import com.torvarex.plugin.annotation.SpiderAfterFilter;
import com.torvarex.plugin.annotation.SpiderBeforeFilter;
import com.torvarex.plugin.annotation.SpiderListener;
import com.torvarex.plugin.annotation.SpiderPlugin;
import com.torvarex.plugin.annotation.Support;
import com.torvarex.plugin.test.AllAcceptedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SpiderPluginsTest {

    private static AnnotationConfigApplicationContext context;

    private static DemoService service;

    @BeforeAll
    static void start() {
        // Built once and closed in stop, so every test sees the same beans, including
        // FilterPlugin's heard list.
        context = new AnnotationConfigApplicationContext(PluginsConfiguration.class);
        service = context.getBean(DemoService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void beforeFilterReplacesTheArgumentsAndAfterFilterTheResult() {
        // before: "Ann" -> "<Ann>"; after: the call's arguments plus the result
        assertThat(service.greet("Ann")).isEqualTo("Hello <Ann> for Ann");
    }

    @Test
    void beanThatAPluginDependsOnIsProxiedToo() {
        // FilterPlugin's autowired DemoService gets the same filtering, so a bean injected into a
        // plugin is intercepted too.
        assertThat(context.getBean(FilterPlugin.class).service.greet("Ann")).isEqualTo("Hello <Ann> for Ann");
    }

    @Test
    void listenerIsCalledWithTheArguments() {
        service.greet("Bob");
        // endsWith rather than equality, because the shared list also collects other tests' greet
        // calls. "<Bob>" shows the listener receives the arguments after the before filter has
        // run.
        assertThat(context.getBean(FilterPlugin.class).heard).endsWith("<Bob>");
    }

    @Test
    void filtersRunInTheOrderOfTheirPlugins() {
        // Order 1 appends "1" first and order 2 then appends "2", so "" becomes "12"; running them
        // the other way round would give "21".
        assertThat(service.chain("")).isEqualTo("12");
    }

    @Test
    void repeatedSpiderPluginMatchesEachOfItsExpressions() {
        // TwicePlugin's single after filter serves both expressions: "a" gets "!" on echo, and "A"
        // gets it on shout.
        assertThat(service.echo("a")).isEqualTo("a!");
        assertThat(service.shout("a")).isEqualTo("A!");
    }

    @Test
    void unsupportedPluginsAreSkipped() {
        // Either skip plugin would have produced "changed", so an unchanged "kept" shows both were
        // left out.
        assertThat(service.skip("kept")).isEqualTo("kept");
    }

    @Test
    void targetExceptionComesThroughUnchanged() {
        // The interceptor unwraps its runtime wrapper, so the caller gets the original checked
        // IOException.
        assertThatThrownBy(() -> service.fail("boom")).isExactlyInstanceOf(IOException.class).hasMessage("boom");
    }

    @Test
    void operationSourceAnswersTheOperationsOfAMethod() throws NoSuchMethodException {
        SpiderPluginOperationSource source = context.getBean(SpiderPluginOperationSource.class);
        // greet has three operations, one per annotated FilterPlugin method. shout has only
        // TwicePlugin's, even though TwicePlugin also matches echo.
        assertThat(source.getPluginOperations(DemoServiceImpl.class.getMethod("greet", String.class), DemoServiceImpl.class))
                .extracting(PluginsOperation::getObject).containsOnly(context.getBean(FilterPlugin.class)).hasSize(3);
        assertThat(source.getPluginOperations(DemoServiceImpl.class.getMethod("shout", String.class), DemoServiceImpl.class))
                .extracting(PluginsOperation::getObject).containsExactly(context.getBean(TwicePlugin.class));
    }

    @Configuration
    @EnableSpiderPlugins
    @Import({DemoServiceImpl.class, AllAcceptedListener.class, SpiderPluginOperationSource.class, FilterPlugin.class,
            OrderTwoPlugin.class, OrderOnePlugin.class, TwicePlugin.class, DisabledPlugin.class, UnsupportedPlugin.class})
    static class PluginsConfiguration {
    }

    public interface DemoService {

        String greet(String name);

        String chain(String text);

        String echo(String text);

        String shout(String text);

        String skip(String text);

        String fail(String message) throws IOException;
    }

    public static class DemoServiceImpl implements DemoService {

        public String greet(String name) {
            return "Hello " + name;
        }

        public String chain(String text) {
            return text;
        }

        public String echo(String text) {
            return text;
        }

        public String shout(String text) {
            return text.toUpperCase();
        }

        public String skip(String text) {
            return text;
        }

        public String fail(String message) throws IOException {
            // Throws a checked exception so the test can see it pass through the interceptor
            // unchanged.
            throw new IOException(message);
        }
    }

    @SpiderPlugin(express = "*DemoServiceImpl.greet(*")
    public static class FilterPlugin {

        /**
         * Never cleared, so it grows with each greet call from any test.
         */
        final List<String> heard = new ArrayList<>();

        @Autowired
        DemoService service;

        @SpiderBeforeFilter
        public Object[] before(String name) {
            // The returned array replaces the whole argument list, so "Ann" reaches greet as
            // "<Ann>".
            return new Object[]{"<" + name + ">"};
        }

        @SpiderListener
        public void listen(String name) {
            heard.add(name);
        }

        /**
         * The test result "Hello <Ann> for Ann" shows that name is the caller's original argument,
         * while result comes from the call with the filtered argument.
         */
        @SpiderAfterFilter
        public String after(String name, String result) {
            return result + " for " + name;
        }
    }

    @SpiderPlugin(express = "*DemoServiceImpl.chain(*")
    @Order(2)
    public static class OrderTwoPlugin {

        @SpiderBeforeFilter
        public Object[] before(String text) {
            return new Object[]{text + "2"};
        }
    }

    @SpiderPlugin(express = "*DemoServiceImpl.chain(*")
    @Order(1)
    public static class OrderOnePlugin {

        @SpiderBeforeFilter
        public Object[] before(String text) {
            return new Object[]{text + "1"};
        }
    }

    @SpiderPlugin(express = "*DemoServiceImpl.echo(*")
    @SpiderPlugin(express = "*DemoServiceImpl.shout(*")
    public static class TwicePlugin {

        @SpiderAfterFilter
        public String after(String text, String result) {
            return result + "!";
        }
    }

    @SpiderPlugin(express = "*DemoServiceImpl.skip(*")
    @Support("false")
    public static class DisabledPlugin {

        @SpiderBeforeFilter
        public Object[] before(String text) {
            return new Object[]{"changed"};
        }
    }

    @SpiderPlugin(express = "*DemoServiceImpl.skip(*")
    public static class UnsupportedPlugin implements Supported {

        /**
         * Answering false through Supported is the second way a plugin is switched off, here for
         * an after filter.
         */
        public boolean isSupport() {
            return false;
        }

        @SpiderAfterFilter
        public String after(String text, String result) {
            return "changed";
        }
    }
}
