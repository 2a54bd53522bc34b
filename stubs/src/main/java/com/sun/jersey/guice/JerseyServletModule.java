/*
 * Stand-in for the jersey-guice module of the same name, which no package registry here serves.
 * Written from its one caller, DrivenServletModule, which uses only guice-servlet's ServletModule.
 */
package com.sun.jersey.guice;

import com.google.inject.servlet.ServletModule;

/**
 * A guice-servlet module for servers that serve Jersey through GuiceContainer.
 */
public abstract class JerseyServletModule extends ServletModule
{
}
