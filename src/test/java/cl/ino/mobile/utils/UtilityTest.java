/*
 * Plain unit tests, with no Android, of Utility's RUT check and formatting and its e-mail check.
 */
package cl.ino.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void rutNeedsHyphenAndRightCheckDigit() {
        // A RUT passes only with a hyphen before a matching check digit: 12345678 takes 5, so -4
        // fails. A missing hyphen, an empty check digit and a letter in the body fail too.
        assertTrue(Utility.validateRut("12345678-5"));
        assertTrue(Utility.validateRut("11111111-1"));
        assertFalse(Utility.validateRut("12345678-4"));
        assertFalse(Utility.validateRut("123456785"));
        assertFalse(Utility.validateRut("12345678-"));
        assertFalse(Utility.validateRut("1234k678-5"));
    }

    @Test
    public void rutIsFormattedWithHyphenBeforeCheckDigit() {
        // The hyphen is inserted before the last character: 123456785 becomes 12345678-5.
        assertEquals("12345678-5", new Utility().FormatearRUT("123456785"));
    }

    @Test
    public void emailNeedsUserAtDomainDotSuffix() {
        // A domain without a dotted suffix fails, and so does a string without an @.
        assertTrue(Utility.Email.validarEmail("ana.perez@correo.cl"));
        assertFalse(Utility.Email.validarEmail("ana.perez@correo"));
        assertFalse(Utility.Email.validarEmail("sin arroba.cl"));
    }
}
