/*
 * Covers all three result kinds. The true case mixes a numeric and a string comparison, and the
 * number case uses compareTo, which ignores scale.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class ExpressionEngineTest {

    @Test
    public void givesTrueAsOneFalseAsZeroAndANumberAsItself() {
        assertEquals(BigDecimal.ONE, new ExpressionEngine("7 > 5 && 'HOME' != 'WORK'").evaluate());
        assertEquals(BigDecimal.ZERO, new ExpressionEngine("'HOME' == 'WORK'").evaluate());
        assertEquals(0, new BigDecimal("2.5").compareTo(new ExpressionEngine("1.25 * 2").evaluate()));
    }
}
