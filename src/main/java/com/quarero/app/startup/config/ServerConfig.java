/*
 * Mutable static host address that other classes can read or overwrite at runtime.
 */
package com.quarero.app.startup.config;

public class ServerConfig {
    public static String address = "192.168.20.1";
}
