// Stand-in for Fabric Loader: applies the mod's mixins and calls its entrypoints. main plays the server.
package net.fabricmc.loader

import com.github.zenvonia.xbackup.XBackup
import com.github.zenvonia.xbackup.multi.RestoreAware
import com.google.gson.JsonParser
import java.nio.file.Path

import kotlinx.coroutines.runBlocking
import net.fabricmc.api.ModInitializer
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.ASM9
import org.objectweb.asm.Type
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper
import org.objectweb.asm.tree.ClassNode

class StandInLoader : ClassLoader(StandInLoader::class.java.classLoader) {
    private val mixinsByTarget = HashMap<String, String>()

    init {
        val mod = json("fabric.mod.json")
        for (configName in mod.getAsJsonArray("mixins")) {
            val config = json(configName.asString)
            for (name in config.getAsJsonArray("mixins")) {
                val mixin = "${config.get("package").asString}.${name.asString}".replace('.', '/')
                ClassReader(bytes(mixin)).accept(object : ClassVisitor(ASM9) {
                    override fun visitAnnotation(descriptor: String, visible: Boolean) = object : AnnotationVisitor(ASM9) {
                        override fun visitArray(name: String) = this

                        override fun visit(name: String?, value: Any) {
                            mixinsByTarget[(value as Type).internalName] = mixin
                        }
                    }
                }, 0)
            }
        }
        // Entrypoints run each time a StandInLoader is constructed, replacing XBackup.service each
        // time, whereas Fabric Loader runs main entrypoints once at startup.
        mod.getAsJsonObject("entrypoints").getAsJsonArray("main").forEach {
            (loadClass(it.asString).getConstructor().newInstance() as ModInitializer).onInitialize()
        }
    }

    private fun json(name: String) = JsonParser().parse(getResourceAsStream(name)!!.reader()).asJsonObject

    private fun bytes(internalName: String) = getResourceAsStream("$internalName.class")!!.readBytes()

    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        if (name.startsWith("net.minecraft.")) findLoadedClass(name) ?: findClass(name) else super.loadClass(name, resolve)

    /**
     * Unlike Mixin, which also merges fields and applies injectors, this copies only the mixin's
     * interfaces and non-constructor methods into the target, remapping the mixin's own name to
     * the target's.
     */
    override fun findClass(name: String): Class<*> {
        val target = name.replace('.', '/')
        val mixin = ClassNode()
        mixinsByTarget[target]?.let { ClassReader(bytes(it)).accept(ClassRemapper(mixin, SimpleRemapper(it, target)), 0) }
        val writer = ClassWriter(0)
        ClassReader(bytes(target)).accept(object : ClassVisitor(ASM9, writer) {
            override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>) =
                super.visit(version, access, name, signature, superName, interfaces + mixin.interfaces)

            override fun visitEnd() {
                mixin.methods.filter { it.name != "<init>" }.forEach { it.accept(cv) }
                super.visitEnd()
            }
        }, 0)
        return writer.toByteArray().let { defineClass(name, it, 0, it.size) }
    }
}

/** Arguments: a world folder, then `backup [comment]` or `restore <id>`. */
fun main(args: Array<String>) = runBlocking {
    val world = StandInLoader().loadClass("net.minecraft.class_3218").getConstructor().newInstance() as RestoreAware
    val root = Path.of(args[0])
    val service = XBackup.service
    println(if (args[1] == "backup") service.createBackup(root, args.getOrNull(2)) else service.restore(args[2].toInt(), root, listOf(world)))
}
