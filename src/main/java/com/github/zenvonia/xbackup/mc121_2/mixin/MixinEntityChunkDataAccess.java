/*
 * Makes class_5565 RestoreAware by forwarding both calls unchanged to the class_9172 in
 * field_48747. This links an entity storage chain, and the held object must itself be RestoreAware
 * at run time, or the cast throws ClassCastException.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import net.minecraft.class_5565;
import net.minecraft.class_9172;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_5565.class)
public class MixinEntityChunkDataAccess implements RestoreAware {
    @Shadow @Final private class_9172 field_48747;

    @Override
    public void preRestore() {
        ((RestoreAware)field_48747).preRestore();
    }

    @Override
    public void postRestore() {
        ((RestoreAware)field_48747).postRestore();
    }
}
