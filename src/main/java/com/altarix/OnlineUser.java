package com.altarix;

/**
 * A user the server reports as online.
 */
public class OnlineUser {
    private String name;

    public OnlineUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
