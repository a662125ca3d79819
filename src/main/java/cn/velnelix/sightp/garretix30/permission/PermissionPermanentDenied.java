/*
 * Method annotation kept at runtime; reflection can read its request code to match a permission
 * request.
 */
package cn.velnelix.sightp.garretix30.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionPermanentDenied
{
	int requestCode();
	
}
