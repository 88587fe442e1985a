package eu.raldelin.justRTP.lib.faststats.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NonNls;

/**
 * Marks values that hold a metrics token.
 *
 * <p>Always 32 lowercase alphanumeric characters.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
@NonNls
@Pattern("[a-z0-9]{32}")
public @interface Token {
    /**
     * Pattern used to validate the token.
     */
    String PATTERN = "[a-z0-9]{32}";
}
