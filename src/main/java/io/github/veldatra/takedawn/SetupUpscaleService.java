package io.github.veldatra.takedawn;

/** The upscale service under a second name. */
public class SetupUpscaleService extends UpscaleService {}
