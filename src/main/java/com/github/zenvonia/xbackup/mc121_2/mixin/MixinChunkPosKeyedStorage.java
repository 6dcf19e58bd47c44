/*
 * Makes class_9172 RestoreAware by passing preRestore and postRestore straight on to the
 * class_4698 held in field_48760. That object must itself implement RestoreAware at run time, or
 * each call fails the cast with ClassCastException.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import net.minecraft.class_4698;
import net.minecraft.class_9172;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_9172.class)
public class MixinChunkPosKeyedStorage implements RestoreAware {
    @Shadow @Final private class_4698 field_48760;

    @Override
    public void preRestore() {
        ((RestoreAware)field_48760).preRestore();
    }

    @Override
    public void postRestore() {
        ((RestoreAware)field_48760).postRestore();
    }
}
