/*
 * Defines nine render-backend label strings; the first four pair one of two engine names with RGB
 * or YUV output.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface RenderBackends {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }
    String BACKEND_D3D_RGB = "D3D with RGB";
    String BACKEND_D3D_YUV = "D3D with YUV";
    String BACKEND_SDL_RGB = "SDL with RGB";
    String BACKEND_SDL_YUV = "SDL with YUV";
    /**
     * This constant and BACKEND_OPTIMIZED share their text with DeviceCategories constants, so a
     * string alone does not show which set it came from.
     */
    String BACKEND_SOFTWARE = "Software";
    String BACKEND_OPTIMIZED = "Optimized";
    String BACKEND_SURFACE = "Surface";
    String BACKEND_NATIVE = "Native";
    String BACKEND_CANVAS = "Canvas";
}
