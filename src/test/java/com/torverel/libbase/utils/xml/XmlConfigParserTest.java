/*
 * Parses a small inline config through MenuCategory's lookup and checks what one item ends up
 * with. It covers the item's control, its register's address, length and read type, and its number
 * base. It also covers the privileges merged from its category and a visibility ref that follows
 * another register's value.
 */
package com.torverel.libbase.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.bean.config.ReadType;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XmlConfigParserTest {

    /**
     * R_POWER is a U32 read as 3X and R_MODE a U16 read as 4X; the item TEST_POWER uses R_POWER
     * and is made visible by R_MODE reading 1.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
            + "<registers>"
            + "<register registerId=\"R_MODE\" address=\"5001\" type=\"U16\" readType=\"4X\"/>"
            + "<register registerId=\"R_POWER\" address=\"5003\" type=\"U32\" readType=\"3X\"/>"
            + "</registers>"
            + "<category name=\"TEST_CATEGORY\" readPri=\"senior\" writePri=\"client\">"
            + "<item name=\"TEST_POWER\" register=\"R_POWER\" control=\"number\" readPri=\"visitor\" writePri=\"developer\">"
            + "<number base=\"0.1\" accuracy=\"1\" suffix=\"kW\"/>"
            + "<refs><ref register=\"R_MODE\" value=\"1\" type=\"visible\"/></refs>"
            + "</item></category></root>";

    @Test
    public void parsesCategoriesItemsRegistersRefsAndPrivileges() throws Exception {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putBoolean("stringInverter", true);
        Field pvConfig = BaseApp.class.getDeclaredField("pvConfig");
        pvConfig.setAccessible(true);
        // BaseApp keeps the config as bytes in a private field, so the test swaps in this XML
        // through reflection before anything is parsed.
        pvConfig.set(BaseApp.getInstance(), CONFIG.getBytes(StandardCharsets.UTF_8));
        // Registers held from earlier parsing are cleared, so the lookup below builds them from
        // the swapped-in XML.
        Register.clearAllRegisters();

        MenuCategory category = MenuCategory.getMenuCategoryByName("TEST_CATEGORY");
        MenuItem item = category.getItems().get(0);

        assertEquals(ControlType.NUMBER, item.getControlType());
        assertEquals(5003, item.getRegister().getAddress());
        // A U32 register spans two 16-bit registers.
        assertEquals(2, item.getRegister().getLength());
        // The 3X read type of the XML maps to ReadType.READ.
        assertEquals(ReadType.READ, item.getRegister().getReadType());
        assertEquals(0.1f, item.getNumberAttri().getBaseValue(), 0f);
        // the category raises the item's read level, and leaves its higher write level
        assertEquals(PrivilegeType.SENIOR, item.getReadPri());
        assertEquals(PrivilegeType.DEVELOPER, item.getWritePri());
        // visible only while the mode register reads 1
        assertTrue(item.getRegister().isUnConfigure());
        assertFalse(MenuItem.getVisiable(item));
        item.getRefs().get(0).getRegister().setValue("1");
        assertTrue(MenuItem.getVisiable(item));
    }
}
