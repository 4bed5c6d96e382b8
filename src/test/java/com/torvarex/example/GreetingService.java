/*
 * Contract of the example host, looked up by type in ExampleApplication.
 */
package com.torvarex.example;

public interface GreetingService {

    String greet(String name);
}
