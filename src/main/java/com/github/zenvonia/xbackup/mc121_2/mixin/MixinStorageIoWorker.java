/*
 * Mixes RestoreAware into class_4698 and forwards both restore hooks to its shadowed class_2867
 * field, which only works if that object implements RestoreAware at runtime; otherwise the cast
 * throws ClassCastException.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import java.util.SequencedMap;

import net.minecraft.class_1923;
import net.minecraft.class_2867;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_4698.class)
public class MixinStorageIoWorker implements RestoreAware {
    @Shadow @Final private class_2867 field_21499;

    @Shadow @Final private SequencedMap<class_1923, ?> field_21500;

    @Override
    public void preRestore() {
        // This map is cleared only before the restore, ahead of forwarding the hook.
        field_21500.clear();
        ((RestoreAware)field_21499).preRestore();
    }

    @Override
    public void postRestore() {
        ((RestoreAware)field_21499).postRestore();
    }
}
