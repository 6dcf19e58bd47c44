/*
 * Makes class_5579 RestoreAware by forwarding preRestore and postRestore to whatever class_5571
 * sits in field_27263. That object's class must itself implement RestoreAware at run time, or the
 * cast throws ClassCastException before any restore work happens.
 */
package com.github.zenvonia.xbackup.mc121_2.mixin;

import com.github.zenvonia.xbackup.multi.RestoreAware;

import net.minecraft.class_5571;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_5579.class)
public class MixinServerEntityManager implements RestoreAware {
    @Shadow @Final private class_5571<?> field_27263;

    @Override
    public void preRestore() {
        ((RestoreAware)field_27263).preRestore();
    }

    @Override
    public void postRestore() {
        ((RestoreAware)field_27263).postRestore();
    }
}
