/*
 * Replaces Resources.getIdentifier in tests with a version that trims the name and then calls the
 * real method through a reflector.
 */
package com.landara.smarttraincontroller;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper: Android's Resources.getIdentifier accepts a name with a leading '@'
 * ("@drawable/multifcarimg_default", as the app stores car and function images; AOSP
 * ResourceUtils ExtractResourceName skips it), Robolectric 4.18.1's port does not and returns 0.
 * This shadow drops the '@' and keeps every other ShadowResources behaviour.
 * Use with @Config(shadows = ResourceNameShadow.class).
 */
@Implements(Resources.class)
public class ResourceNameShadow extends ShadowResources {

    @RealObject private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // A null name passes through unchanged, and only one leading '@' is removed: "@drawable/x"
        // becomes "drawable/x".
        return reflector(ResourcesDirect.class, resources)
                .getIdentifier(name != null && name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
