/*
 * Checks that XmlConfig reads an XML file into a tree of config nodes, with attributes as typed
 * values, element text as contents, define elements resolved as @-variables and the source line
 * kept for each node. It also checks that input which is not XML fails with XmlParseException.
 */
package prirotor.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlConfigTest
{
	@TempDir
	Path dir;

	@Test
	void fileIsReadWithAttributesChildrenAndVariables() throws Exception
	{
		final File file = dir.resolve("Module.xml").toFile();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Module version=\"2\">\n"
				+ "  <define name=\"data\" value=\"/srv/data\"/>\n"
				+ "  <Layer name=\"roads\" path=\"@data\">Main roads</Layer>\n"
				+ "</Module>\n").getBytes(StandardCharsets.UTF_8));

		final XmlConfig config = new XmlConfig(file.getAbsolutePath(), "Module");

		assertEquals("Module", config.getName());
		// The attribute holds the text "2", and the expected int 2 shows that the default 0
		// decides the type getValue returns.
		assertEquals(2, config.getValue("version", 0));
		// the define element is not a sub node of its own
		assertEquals(1, config.getSubNodes().length);
		final ConfigNode layer = config.getSubNode("Layer");
		assertEquals("roads", layer.getValue("name"));
		// path="@data" comes back as the define's value, so the variable is replaced while the
		// file is read.
		assertEquals("/srv/data", layer.getValue("path"));
		assertEquals("Main roads", layer.getContents());
		assertEquals(4, ((XmlConfig)layer).getLineNumber());
	}

	@Test
	void textThatIsNotXmlThrowsXmlParseException()
	{
		// These are plain key=value lines with no markup, and the stream constructor must report
		// them as an XML parse error.
		final byte[] lef = "LEF1;PRODUCTLEVEL=90\nMAPSERVER=Y\n".getBytes(StandardCharsets.UTF_8);

		assertThrows(XmlParseException.class,
				() -> new XmlConfig(new ByteArrayInputStream(lef), "MivalorLicenses"));
	}
}
