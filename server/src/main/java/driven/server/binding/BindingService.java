package driven.server.binding;

/**
 * Binds an app to the api key and the index that its documents were written with.
 */
public interface BindingService
{
	void bind(String key, String apiKey, String index);
}
