/*
 * In visit it records the class's direct parents. In visitMethod it wraps the method visitor once
 * for each hook that matches, and each wrapper emits the static call when the method's code
 * begins.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import org.objectweb.asm.*

/** Calls each hook first in the hooked methods of classes that directly extend or implement its owner. */
class SwazzleClassVisitor(next: ClassVisitor?, private val hooks: List<Map<String, String>>) : ClassVisitor(Opcodes.ASM9, next) {

    // Holds the interfaces plus the superclass, so superName can put a null into the list.
    private var parents = listOf<String?>()

    override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?) {
        // ASM calls visit before any visitMethod of the same class, so this is already set when
        // methods are matched.
        parents = interfaces.orEmpty().toList() + superName
        super.visit(version, access, name, signature, superName, interfaces)
    }

    // A match needs the owner among the parents and "method" equal to name plus descriptor. Each
    // wrapper runs super.visitCode before its own calls, so the calls come out in list order, and
    // with no match the plain visitor is returned.
    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?) =
        hooks.filter { it["owner"] in parents && it["method"] == name + descriptor }
            .fold(super.visitMethod(access, name, descriptor, signature, exceptions)) { next, hook ->
                object : MethodVisitor(Opcodes.ASM9, next) {
                    override fun visitCode() {
                        super.visitCode()
                        visitVarInsn(Opcodes.ALOAD, 0)
                        var slot = 1
                        for (argument in Type.getArgumentTypes(descriptor)) {
                            // getOpcode chooses the typed load, and long and double take two
                            // slots, so the arguments (JI) load from slots 1 and 3.
                            visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot)
                            slot += argument.size
                        }
                        // For owner android/view/View$OnClickListener and
                        // onClick(Landroid/view/View;)V this gives
                        // (Landroid/view/View$OnClickListener;Landroid/view/View;)V.
                        val hookDescriptor = "(L${hook["owner"]};${descriptor.substring(1, descriptor.indexOf(')'))})V"
                        visitMethodInsn(Opcodes.INVOKESTATIC, hook["hook"], name, hookDescriptor, false)
                    }
                }
            }
}
