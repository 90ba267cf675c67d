// Stand-in for Minecraft's RenderPipeline: only a name here, there is no renderer.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
