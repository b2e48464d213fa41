package com.jalverex.spring.cloud.stream.binder.jms.util;

/**
 * Kind of a JMS destination: a known TOPIC or QUEUE, or UNKNOWN when the name is resolved by a JNDI lookup.
 */
public enum DestinationType { TOPIC, QUEUE, UNKNOWN }
