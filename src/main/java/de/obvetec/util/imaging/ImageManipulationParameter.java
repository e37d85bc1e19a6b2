package de.obvetec.util.imaging;

import java.util.HashMap;
import java.util.Map;

/**
 * One action for {@link ImageManipulationFactory} with its parameters.
 * <ul>
 *   <li>100-103: flip at the antidiagonal, the diagonal, the vertical or the horizontal axis
 *   <li>200-202: rotate by 180, 270 or 90 degrees clockwise; 203: rotate by "angle" (Integer, degrees)
 *   <li>300: add a border of "color" (Color) up to "size_x" x "size_y" (Integer)
 *   <li>301: thumbnail of at most "size_x" x "size_y", with "interpolation" (Integer 0, 1, 2)
 *   <li>302: crop "size_x" x "size_y" at "left", "top" (Integer)
 * </ul>
 * "output_format" ("jpeg" or "png") may be given with any action.
 */
public class ImageManipulationParameter {

	private final int action;
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public ImageManipulationParameter(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public Object get(String key) {
		return parameters.get(key);
	}

	/**
	 * @return this, so calls can be chained
	 */
	public ImageManipulationParameter set(String key, Object value) {
		parameters.put(key, value);
		return this;
	}
}
