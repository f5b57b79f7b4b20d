/*
 * Checks that the app manifest declares exactly one Glide module, GlideConfiguration, and that
 * applying its options sets the builder's decode format to PREFER_ARGB_8888.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void manifestModulePrefersArgb8888() throws Exception {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
		GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
		modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
		// GlideBuilder keeps the format in a private field, so the test reads it by reflection.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
