/*
 * Plain greeting: "Ann" gives "Hello, Ann" when no plugin applies.
 */
package com.torvarex.example;

import org.springframework.stereotype.Service;

@Service
public class GreetingServiceImpl implements GreetingService {

    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }
}
