/*
 * Builds Fresco's image pipeline configuration with downsampling on, so large images can be
 * decoded at smaller sizes.
 */
package com.zalmelio.market.activity.utils;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class ConfigConstants {

    //Fresco图片管道配置
    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        return ImagePipelineConfig.newBuilder(context).setDownsampleEnabled(true).build();
    }
}
