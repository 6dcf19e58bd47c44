/*
 * Mixes RestoreAware into class_2867 so a restore can empty its shadowed long-keyed map of
 * class_2861 values.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.class_2861;
import net.minecraft.class_2867;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_2867.class)
public class MixinRegionBasedStorage implements RestoreAware {
    @Shadow @Final private Long2ObjectLinkedOpenHashMap<class_2861> field_17657;

    @Override
    public void preRestore() {
        field_17657.clear();
    }

    @Override
    public void postRestore() {
        // Clearing again after the restore drops any entries added while it ran, so lookups start
        // from an empty map.
        field_17657.clear();
    }
}
