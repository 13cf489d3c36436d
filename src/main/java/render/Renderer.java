/*
 * Lazily created renderer shared across the process.
 */
package render;

/**
 * The engine's renderer (GameEngine.getRenderer()): one per process.
 */
public class Renderer {

	static Renderer instance=null;

	/**
	 * The method is synchronized so that two threads asking at once cannot each create a Renderer.
	 */
	public static synchronized Renderer getInstance(){
		if(instance==null)
			instance=new Renderer();
		return instance;
	}
}
