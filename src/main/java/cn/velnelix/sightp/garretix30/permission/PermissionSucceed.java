/*
 * Method annotation kept at runtime so reflection can find methods by request code.
 */
package cn.velnelix.sightp.garretix30.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionSucceed
{
	int requestCode();
	
}
