/*
 * Creates a Shader on first request and keeps it: either a new ExperimentResult built from this
 * provider's name and points, or the shader of its parent. A name takes priority over the parent.
 */
package app.text;

import android.graphics.Shader;

import app.graphics.ExperimentResult;
import app.graphics.ShaderContext;

public class ShaderProvider
{
	private ExperimentResult shader;
	private String name;
	private float x0, y0, x1, y1;
	private String fallback;
	private ShaderProvider parent;

	public Shader getShader(ShaderContext context)
	{
		// Once a shader is cached, later calls to setName, setPoints or setParent no longer change
		// what is returned.
		if (shader == null) {
			if (name != null) {
				// The points are used as set at the moment of first creation; if setPoints was
				// never called, they are all 0.
				shader = new ExperimentResult(context, name, x0, y0, x1, y1);
			} else if (parent != null) {
				// without a name of its own, reuse the parent's shader
				shader = (ExperimentResult)parent.getShader(context);
			}
		}
		// With neither a name nor a parent, this returns null and caches nothing, so the next call
		// tries again.
		return shader;
	}

	public String getFallback()
	{
		return fallback;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPoints(float x0, float y0, float x1, float y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	public void setFallback(String fallback) {
		this.fallback = fallback;
	}

	public void setParent(ShaderProvider parent) {
		this.parent = parent;
	}
}
