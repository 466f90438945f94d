/*
 * Checks the static CommunicationClassMapping: that a name mapped on either side cannot be mapped
 * again, how names are turned both ways, including arrays and simple types, the type-kind checks,
 * and loading the mapped server class. The one mapping is made once for the class, so the tests
 * share it.
 */
package Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommunicationClassMappingTest
{
    private static final String SERVER_NAME = "java.util.ArrayList";
    private static final String CLIENT_NAME = "Client.List";

    /**
     * Made once for the class, because mapping the same names again would be refused.
     */
    @BeforeClass
    public static void MapTheTestNames() throws CommunicationException
    {
        CommunicationClassMapping.Map(SERVER_NAME, CLIENT_NAME);
    }

    /**
     * Passes only if Map throws CommunicationException.
     */
    private static void AssertMapRefused(String serverName, String clientName)
    {
        try
        {
            CommunicationClassMapping.Map(serverName, clientName);
            throw new AssertionError("Mapped " + serverName + " to " + clientName);
        }
        catch (CommunicationException expected)
        {
        }
    }

    @Test
    public void MapRefusesANameMappedOnEitherSide()
    {
        // A taken name is refused whichever side it is offered on: a server name reused as a
        // client name, or a client name as a server name, as well as on its own side.
        AssertMapRefused(SERVER_NAME, "Client.Other");
        AssertMapRefused("Server.Other", CLIENT_NAME);
        AssertMapRefused(CLIENT_NAME, "Client.Other");
        AssertMapRefused("Server.Other", SERVER_NAME);
    }

    @Test
    public void NamesMapBothWaysWithArraysAndSimpleTypes()
    {
        assertEquals(SERVER_NAME, CommunicationClassMapping.GetServerClassName(CLIENT_NAME));
        // An array of a mapped class maps to the array of its mapped name, with the "[]" kept.
        assertEquals(SERVER_NAME + "[]", CommunicationClassMapping.GetServerClassName(CLIENT_NAME + "[]"));
        assertEquals(CLIENT_NAME, CommunicationClassMapping.GetClientClassName(SERVER_NAME));
        assertEquals(CLIENT_NAME + "[]", CommunicationClassMapping.GetClientClassName(SERVER_NAME + "[]"));
        // An unmapped object name gives null.
        assertNull(CommunicationClassMapping.GetServerClassName("Client.Unknown"));

        // Simple types and their arrays map to themselves in both directions without being
        // registered.
        for (String simpleName : new String[]{"int", "int[]", "java.lang.String"})
        {
            assertEquals(simpleName, CommunicationClassMapping.GetServerClassName(simpleName));
            assertEquals(simpleName, CommunicationClassMapping.GetClientClassName(simpleName));
        }

        assertTrue(CommunicationClassMapping.HasClientClassName(CLIENT_NAME + "[]"));
        // Simple-type arrays count as client names even though they were never mapped.
        assertTrue(CommunicationClassMapping.HasClientClassName("long[]"));
        assertFalse(CommunicationClassMapping.HasClientClassName(SERVER_NAME));
        assertTrue(CommunicationClassMapping.HasServerClassName(SERVER_NAME));
        assertFalse(CommunicationClassMapping.HasServerClassName(CLIENT_NAME));
    }

    @Test
    public void TypeKinds()
    {
        assertTrue(CommunicationClassMapping.IsSimpleType("java.lang.Integer"));
        assertFalse(CommunicationClassMapping.IsSimpleType(SERVER_NAME));
        // The Class overloads give the same answers as the name overloads for boxed types and
        // String.
        assertTrue(CommunicationClassMapping.IsSimpleType(Long.class));
        assertTrue(CommunicationClassMapping.IsSimpleType(String.class));
        assertTrue(CommunicationClassMapping.IsArrayOfSimpleType("boolean[]"));
        assertFalse(CommunicationClassMapping.IsArrayOfSimpleType("boolean"));
        assertTrue(CommunicationClassMapping.IsObjectType(ArrayList.class));
        assertFalse(CommunicationClassMapping.IsObjectType(String.class));
        // Arrays are not object types, even arrays of simple types.
        assertFalse(CommunicationClassMapping.IsObjectType(int[].class));
    }

    @Test
    public void GetServerClassLoadsTheMappedClass() throws ClassNotFoundException
    {
        // Both the class name and its array name load the element class, ArrayList, not an array
        // class.
        assertEquals(ArrayList.class, CommunicationClassMapping.GetServerClass(CLIENT_NAME));
        assertEquals(ArrayList.class, CommunicationClassMapping.GetServerClass(CLIENT_NAME + "[]"));
    }
}
