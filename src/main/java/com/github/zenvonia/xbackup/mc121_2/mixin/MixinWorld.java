/*
 * Mixes RestoreAware into class_3218 and forwards each restore hook to two objects: its class_5579
 * field, then the field_17254 member of its class_3215 field. Both casts throw ClassCastException
 * unless those objects implement RestoreAware.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import net.minecraft.class_1297;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_3218.class)
public class MixinWorld implements RestoreAware {
    @Shadow @Final private class_5579<class_1297> field_26935;

    @Shadow @Final private class_3215 field_24624;

    @Override
    public void preRestore() {
        ((RestoreAware)field_26935).preRestore();
        ((RestoreAware)field_24624.field_17254).preRestore();
    }

    /**
     * The post-restore hook reaches the same two targets, in the same order.
     */
    @Override
    public void postRestore() {
        ((RestoreAware)field_26935).postRestore();
        ((RestoreAware)field_24624.field_17254).postRestore();
    }
}
