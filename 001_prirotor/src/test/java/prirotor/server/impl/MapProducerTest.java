/*
 * Tests a single MapProducerInfo directly, with no server or HTTP. Before each test a file-backed
 * "cross" producer is built over fresh SharedResources, and after each test it is stopped before
 * those resources are closed. Each test builds a MapRequest from a proxy servlet request and runs
 * it through the producer's workers. It then reads the job's image, or the label that lists the
 * rejected parameters.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.SharedResources;
import prirotor.misc.XmlConfig;

/** A map producer answering GetMap requests through its workers. */
class MapProducerTest
{
	@TempDir
	File dir;

	private SharedResources shared;
	/**
	 * Rebuilt for every test, so no worker state carries over between tests.
	 */
	private MapProducerInfo producer;

	@BeforeEach
	void start() throws Exception
	{
		// A white map with no data; its parameter handler adds a layer with a red cross.
		final File file = new File(dir, "cross.xml");
		Files.write(file.toPath(), ("<MapProducer name=\"cross\">"
				+ "<GeoMap width=\"100\" height=\"80\" geoWidth=\"1000\" background=\"255 255 255\"/>"
				+ "<ParameterHandler class=\"prirotor.server.mapmodule.example.CenterCrossParameterHandler\" color=\"#FF0000\"/>"
				+ "</MapProducer>").getBytes(StandardCharsets.UTF_8));
		shared = SharedResources.create("test");
		producer = new MapProducerInfo("cross", new XmlConfig(file.getAbsolutePath(), "MapProducer"),
				getClass().getClassLoader(), shared);
	}

	@AfterEach
	void stop()
	{
		// Reverse of the set-up order: the producer goes before the shared resources it was given.
		producer.stop();
		shared.close(true);
	}

	private static HttpServletRequest request(final String... nameValues)
	{
		final Map<String, String> params = new HashMap<>();
		// Arguments are name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the missing value.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		// Only getParameter is answered, from the map, and every other method returns null. A
		// method with a primitive return type would therefore throw NullPointerException when its
		// null is unboxed.
		return (HttpServletRequest) Proxy.newProxyInstance(MapProducerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : null);
	}

	@Test
	void getMapDrawsTheCrossOfTheParameterHandlerAtTheCentre() throws Exception
	{
		final MapRequest job = new MapRequest(producer, request("width", "41", "height", "31"), 5000);
		producer.workers.processJob(job);

		// A null label means no parameter was rejected, so an image was drawn.
		assertNull(job.label);
		// the image goes out as the producer's format, png by default
		final byte[] png = ImageEncoderFactory.forFormat(job.getName()).encodeToBytes(job.image);
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(41, image.getWidth());
		assertEquals(31, image.getHeight());
		// arms 1 to 3 pixels from the centre (20, 15), which stays free
		assertEquals(0xFF0000, image.getRGB(17, 15) & 0xFFFFFF);
		assertEquals(0xFF0000, image.getRGB(23, 15) & 0xFFFFFF);
		assertEquals(0xFF0000, image.getRGB(20, 12) & 0xFFFFFF);
		assertEquals(0xFF0000, image.getRGB(20, 18) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(20, 15) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(16, 15) & 0xFFFFFF);
	}

	@Test
	void missingAndBadParametersAreNamedAndNoImageIsMade() throws Exception
	{
		// Width is missing, height is out of range and scale is not a number. The label names all
		// three, in the order width, height, scale, and no image is made.
		final MapRequest job = new MapRequest(producer, request("height", "99999", "scale", "x"), 5000);
		producer.workers.processJob(job);

		// A rejected request leaves the job enabled. Only the label and the missing image show the
		// failure.
		assertTrue(job.enabled);
		assertEquals("width, height, scale", job.label);
		assertNull(job.image);
	}
}
