/*
 * Makes class_3977, and so its subclasses, RestoreAware by forwarding both calls to the class_4698
 * in field_21494. That object must implement RestoreAware at run time, or the cast throws
 * ClassCastException.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import net.minecraft.class_3977;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_3977.class)
public class MixinVersionedChunkStorage implements RestoreAware {
    @Shadow @Final private class_4698 field_21494;

    @Override
    public void preRestore() {
        ((RestoreAware)field_21494).preRestore();
    }

    @Override
    public void postRestore() {
        ((RestoreAware)field_21494).postRestore();
    }
}
