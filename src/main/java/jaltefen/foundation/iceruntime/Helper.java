/*
 * Reflection utilities for the communication classes. They create locator or servant instances
 * through public no-argument constructors, call static methods by name, and read a class-level
 * annotation into an AttributeHolder. Failures other than a null argument are printed and turned
 * into a null result rather than thrown.
 */
package jaltefen.foundation.iceruntime;

import Ice.ServantLocator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 远程调用通讯的辅助类,主要完成反射相关的功能
 */
class Helper {

    public static ServantLocator CreateLocator(Class<?> type) {
        try {
            // Any failure, including a class that is not a ServantLocator, prints the trace and
            // yields null.
            return (ServantLocator) type.getConstructor().newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static Ice.Object CreateServant(Class<?> type) {
        try {
            return (Ice.Object) type.getConstructor().newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * 反射调用的泛型方法
     * <typeparam name="T">返回值的类型</typeparam>
     *
     * @param type         调用对象的类型
     * @param functionName 函数名称
     * @return 调用结果
     */
    public static <T> T InvokeStaticMember(Class<?> type, String functionName) {
        // An empty argument list looks up a static method taking no parameters.
        return InvokeStaticMember(type, functionName, new Object[]{});
    }

    /**
     * 反射调用的泛型方法
     * <typeparam name="T">返回值的类型</typeparam>
     *
     * @param type         调用对象的类型
     * @param functionName 函数名称
     * @param parameters   函数的参数对象数组
     * @return 调用结果
     */
    public static <T> T InvokeStaticMember(Class<?> type, String functionName, Object... parameters) {
        //创建参数类型数组
        Class[] parameterTypes = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Types come from each argument's runtime class, so a null argument throws
            // NullPointerException here, outside the try below.
            parameterTypes[i] = parameters[i].getClass();
        }
        try {
            // getMethod needs the declared parameter types to equal those runtime classes, so a
            // method declared with a supertype parameter is not found this way.
            return (T) type.getMethod(functionName, parameterTypes).invoke(null, parameters);
        } catch (Exception ex) {
            // For uncheckedCast, the fallback tries each public method of that name until one
            // accepts the arguments; a mismatch throws IllegalArgumentException and the scan moves
            // on.
            if (functionName == "uncheckedCast") {
                //尝试获取参数类型匹配的uncheckedCast方法
                Method[] methods = type.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName() == "uncheckedCast") {
                        try {
                            return (T) methods[i].invoke(null, parameters);
                        } catch (IllegalArgumentException argumentException) {
                            continue;/*没有匹配的转型函数*/
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                            return null;
                        }
                    }
                }
            }
            // Reached when no overload matched or for any other name: the first lookup error is
            // printed and null is returned.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 判断类型是否标注了指定的注解，若标注则将注解存入attribute
     *
     * @param <T>       注解的类型
     * @param type      被判断的类型
     * @param attrType  注解类型
     * @param attribute 用于接收注解的容器
     * @return true 类型标注了attrType，否则为false
     */
    public static <T> Boolean IsDefinedAttribute(Class<?> type, Class<? extends Annotation> attrType,
                                                 AttributeHolder<T> attribute) {
        // On a match the annotation is stored in the holder; otherwise the holder is left
        // unchanged.
        if (type.isAnnotationPresent(attrType)) {
            attribute.setAttribute((T) type.getAnnotation(attrType));
            return true;
        } else {
            return false;
        }
    }
}
