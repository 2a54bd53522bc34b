/*
 * Stand-in for the jersey-guice servlet of the same name, which no package registry here serves.
 * Written from its caller, DrivenServletModule's serve("/*").with(GuiceContainer.class, params).
 */
package com.sun.jersey.guice.spi.container.servlet;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.lang.reflect.Constructor;

/**
 * Jersey's servlet, with resources and providers built by the Guice injector: a class that the
 * injector binds, or can build through an @Inject constructor, comes from injector.getInstance,
 * so its constructor arguments and Guice scope hold. Jersey still injects its @Context members.
 */
@Singleton
public class GuiceContainer extends ServletContainer
{
	private final Injector injector;

	@Inject public GuiceContainer(Injector injector)
	{
		this.injector = injector;
	}

	@Override protected void initiate(ResourceConfig resourceConfig, WebApplication webApplication)
	{
		// Providers and resources bound in the injector join those that Jersey found by scanning.
		for (Key<?> key : injector.getBindings().keySet())
		{
			Class<?> type = key.getTypeLiteral().getRawType();
			if (key.getAnnotationType() == null && (ResourceConfig.isProviderClass(type) || ResourceConfig.isRootResourceClass(type)))
				resourceConfig.getClasses().add(type);
		}
		webApplication.initiate(resourceConfig, new IoCComponentProviderFactory()
		{
			@Override public IoCComponentProvider getComponentProvider(Class<?> type)
			{
				return getComponentProvider(null, type);
			}

			@Override public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> type)
			{
				if (injector.getExistingBinding(Key.get(type)) == null && !hasInjectConstructor(type))
					return null;
				return new GuiceComponentProvider(type);
			}
		});
	}

	private static boolean hasInjectConstructor(Class<?> type)
	{
		for (Constructor<?> constructor : type.getDeclaredConstructors())
			if (constructor.isAnnotationPresent(Inject.class) || constructor.isAnnotationPresent(javax.inject.Inject.class))
				return true;
		return false;
	}

	/**
	 * Hands Jersey the injector's instance; a Guice singleton is a Jersey singleton, any other
	 * scope is asked again for each request.
	 */
	private class GuiceComponentProvider implements IoCManagedComponentProvider
	{
		private final Class<?> type;

		GuiceComponentProvider(Class<?> type)
		{
			this.type = type;
		}

		@Override public ComponentScope getScope()
		{
			return Scopes.isSingleton(injector.getBinding(type)) ? ComponentScope.Singleton : ComponentScope.PerRequest;
		}

		@Override public Object getInstance()
		{
			return injector.getInstance(type);
		}

		@Override public Object getInjectableInstance(Object instance)
		{
			return instance;
		}
	}
}
