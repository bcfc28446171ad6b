package io.embrace.android.gradle.swazzler.compile.swazzler;

import java.util.List;
import java.util.Map;

import org.objectweb.asm.*;

/** Calls each hook first in the hooked methods of classes that directly extend or implement its owner. */
public final class SwazzleClassVisitor extends ClassVisitor {

    private final List<Map<String, String>> hooks;
    private List<String> parents;

    public SwazzleClassVisitor(ClassVisitor next, List<Map<String, String>> hooks) {
        super(Opcodes.ASM9, next);
        this.hooks = hooks;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        parents = new java.util.ArrayList<>(List.of(interfaces));
        parents.add(superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
        for (Map<String, String> hook : hooks) {
            String owner = hook.get("owner");
            if (parents.contains(owner) && hook.get("method").equals(name + descriptor) && (access & Opcodes.ACC_STATIC) == 0) {
                next = new MethodVisitor(Opcodes.ASM9, next) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        int slot = 1;
                        for (Type argument : Type.getArgumentTypes(descriptor)) {
                            super.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
                            slot += argument.getSize();
                        }
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, hook.get("hook"), name,
                            "(L" + owner + ";" + descriptor.substring(1, descriptor.indexOf(')')) + ")V", false);
                    }
                };
            }
        }
        return next;
    }
}
