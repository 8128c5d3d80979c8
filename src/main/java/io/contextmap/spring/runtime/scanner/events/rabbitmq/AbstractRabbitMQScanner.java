package io.contextmap.spring.runtime.scanner.events.rabbitmq;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Shared naming for the RabbitMQ scanners. Exchanges and queues are identified as
 * "virtualHost:name" so the same name on two virtual hosts stays distinct.
 */
public abstract class AbstractRabbitMQScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(AbstractRabbitMQScanner.class);
    /**
     * the application context
     */
    protected final ScanApplicationContext context;

    protected AbstractRabbitMQScanner(ScanApplicationContext context) {
        this.context = context;
    }

    /**
     * Note: Since we can have multiple connections to multiple RabbitMQ servers,
     * and each of the connections may target different virtual hosts, we'll try
     * and pull the virtual host from the connection. If we can't pull it from the connection,
     * we'll go to the fallback, which is the default virtual host provided by the scan parameters.
     */
    protected String getNameOfExchange(RabbitTemplate rabbitTemplate) {
        String exchangeName = rabbitTemplate.getExchange();
        String virtualHostName = getVirtualHost(rabbitTemplate);
        // Example: virtual host "orders" and exchange "payments" give "orders:payments". With no
        // virtual host and no configured default they give "/:payments".
        return formatName(virtualHostName, exchangeName);
    }

    /**
     * @return the virtual host defined in the RabbitTemplate
     */
    protected String getVirtualHost(RabbitTemplate rabbitTemplate) {
        return rabbitTemplate
                .getConnectionFactory()
                .getVirtualHost();
    }

    /**
     * @param virtualHost the virtual host to append to the name
     * @param exchangeOrQueue the name of the exchange or queue
     * @return the formatted name, like exchange or queue
     */
    protected String formatName(String virtualHost, String exchangeOrQueue) {
        return formatVirtualHost(virtualHost) + ":" + exchangeOrQueue;
    }

    /**
     * @param virtualHost the virtual host passed in
     * @return the virtualhost, if present. if the virtualhost is blank, we'll try and retrieve it from the default property.
     * if the default property is blank, we'll fallback to "/"
     */
    protected String formatVirtualHost(String virtualHost) {
        // A whitespace-only virtual host counts as missing. A non-blank value is returned
        // untrimmed.
        if (virtualHost != null && !virtualHost.trim().isEmpty()) {
            return virtualHost;
        }
        String defaultVH = this.context.getParameters().getDefaultRabbitVirtualHost();
        if (defaultVH != null && !defaultVH.trim().isEmpty()) {
            return defaultVH;
        }
        // "/" is RabbitMQ's default virtual host.
        return "/";
    }

    protected void addPropertiesToEventFromRabbitTemplate(Event event, RabbitTemplate rabbitTemplate, String exchangeName) {
        event.addPropertyIfValueNotBlank("Message Broker", "RabbitMQ");
        event.addPropertyIfValueNotBlank("Exchange Name", exchangeName);
        // The virtual host goes through formatVirtualHost so this property matches the prefix used
        // in the event name.
        event.addPropertyIfValueNotBlank("Virtual Host", formatVirtualHost(getVirtualHost(rabbitTemplate)));
        event.addPropertyIfValueNotBlank("Host", rabbitTemplate.getConnectionFactory().getHost());
        event.addPropertyIfValueNotBlank("Username", rabbitTemplate.getConnectionFactory().getUsername());
        // The port is always added, since String.valueOf of an int is never blank.
        event.addPropertyIfValueNotBlank("Port", String.valueOf(rabbitTemplate.getConnectionFactory().getPort()));
    }

    /**
     * Resolves the amqp exchange based on the publishedByName, which may be a Bean name or a SpEL expression.
     *
     * If the value can be found as a Bean, we'll try and resolve the exchange name of that Bean.
     * This bean may be a {@link RabbitTemplate} or an {@link org.springframework.amqp.core.Exchange}.
     *
     * Otherwise, we'll try and resolve it as a SpEL expression.
     */
    protected String resolveExchangeNameFromPublishedByName(Class<?> eventClass, String publishedByName) {
        // first, let's try and find the bean
        Optional<Object> optionalBean = this.context.getBeanByName(publishedByName);
        if (optionalBean.isPresent()) {
            // it's a bean. now we need to make sure that the exchange name is present
            Object bean = optionalBean.get();
            if (bean instanceof Exchange) {
                // An Exchange bean takes its virtual host from a declaring admin, while a
                // RabbitTemplate bean takes it from its own connection factory.
                return getNameOfExchange((Exchange) bean);
            }
            if (bean instanceof RabbitTemplate) {
                // A template with no default exchange names no exchange
                String exchangeName = ((RabbitTemplate) bean).getExchange();
                return exchangeName == null || exchangeName.isEmpty() ? "" : getNameOfExchange((RabbitTemplate) bean);
            }
            logger.warn("Unable to extract exchange name of ContextEvent {} since the bean is not a RabbitTemplate or Exchange, but it's of type {}", eventClass, bean.getClass());
            // For a bean of another type, an empty string is returned and SpEL evaluation is not
            // attempted.
            return "";
        }
        return this.context.resolveSpELStringValue(publishedByName);
    }

    /**
     * Unlike with RabbitTemplate, an exchange natively associates itself
     * to a connection (or multiple connections). Hence, we'll try to scan
     * the exchange connections for virtual host.
     */
    protected String getNameOfExchange(Exchange exchange) {
        String exchangeName = exchange.getName();
        String virtualHostName = getVirtualHost(exchange);
        return formatName(virtualHostName, exchangeName);
    }

    /**
     * @return the virtual host (if any) for a {@link Declarable}.
     */
    protected String getVirtualHost(Declarable declarable) {
        return getRabbitAdmin(declarable)
                .map(RabbitAdmin::getRabbitTemplate)
                .map(this::getVirtualHost)
                .orElse("");
    }

    /**
     * Extract a RabbitAdmin from a {@link Declarable}, if exists
     */
    protected Optional<RabbitAdmin> getRabbitAdmin(Declarable declarable) {
        if (declarable.getDeclaringAdmins() != null && !declarable.getDeclaringAdmins().isEmpty()) {
            // Only the first declaring admin is used. With several admins, the collection's
            // iteration order decides which virtual host is taken.
            Object admin = declarable.getDeclaringAdmins().iterator().next();
            if (admin instanceof RabbitAdmin) {
                return Optional.of((RabbitAdmin) admin);
            }
        }
        return Optional.empty();
    }
}
