/*
 * Parses a license from a config node and verifies it. The inner License node must declare version
 * 1 and hold exactly one child. That child's serialized text is MD5-hashed, AES-encrypted, encoded
 * and compared with the stored checksum. Only after a match are the id, module class, host name
 * and dates read. The second constructor builds a license from given values and runs none of these
 * checks.
 */
package prirotor.server.impl;

import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class License
{
	public final String id;
	public final String moduleClass;
	public final Date expires;
	final Date generated;
	@Nullable
	public final Date renewal;
	public final String hostname;
	public final ConfigNode licenseNode;

	public License(@NonNull final ConfigNode config) throws ConfigException, ApplicationException {
		// A wrapper node is unwrapped to its License child; a node with any other name must
		// already be named License.
		ConfigNode licenseRoot = config;
		if (config.getName().equals("MivalorLicense"))
			licenseRoot = licenseRoot.getSubNode("License");

		if (!licenseRoot.getName().equals("License"))
			throw new ApplicationException("Expected a License node.");

		// A missing version reads as -1 and so is rejected like any value other than 1.
		final int version = licenseRoot.getValue("version", -1);
		if (version != 1)
			throw new ApplicationException("Unsupported license version.");

		final String checksum = licenseRoot.getValue("checksum");
		final ConfigNode[] supernodes = licenseRoot.getSubNodes();

		if (supernodes.length != 1)
			throw new ApplicationException("A License node must contain exactly one child.");
		final ConfigNode supernode = supernodes[0];

		final String checksumStr;
		try {
			// Hash the serialized license contents
			StringBuffer buffer = new StringBuffer();
			// The hash covers the child as written by writeNode, so any change to its values or
			// structure yields a different checksum.
			ServerUtil.writeNode(supernode, 0, buffer);
			final MessageDigest md = MessageDigest.getInstance("MD5");
			final byte[] ba = ServerUtil.utf8Bytes(buffer.toString());
			md.update(ba);
			byte[] hash = md.digest();

			// Encrypt the hash with AES
			final IvParameterSpec ivSpec = new IvParameterSpec(new byte[] { 0x3f, (byte) 0xbd, 0x20, (byte) 0x81, 0x25, 0x67, 0x7d, (byte) 0xe7,
					(byte) 0xea, (byte) 0xfe, (byte) 0xe4, 0x64, 0x08, (byte) 0xcc, 0x0f, (byte) 0xf5 });
			// AES license key (placeholder value)
			final SecretKeySpec skeySpec = new SecretKeySpec(new byte[16], "AES");

			Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ci.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			// A 16-byte MD5 digest fills one AES block exactly, so PKCS5 padding appends a full
			// padding block and the output is 32 bytes.
			byte[] outBytes = ci.doFinal(hash);

			checksumStr = AuthEncoder.getInstance().encode(outBytes);
		} catch (Exception e) {
			throw new ApplicationException("Server platform does not seem to implement required cryptography functionality.", e);
		}
		if (!checksum.equals(checksumStr))
			throw new ApplicationException("Incorrect checksum. Has the license been tampered with?");

		final ConfigNode subNode = config.getSubNode("PriroTorServerModuleLicense");
		this.id = config.getValue("id");
		this.moduleClass = subNode.getValue("class");
		this.hostname = subNode.getValue("hostname");
		this.expires = Iso8601Dates.parseDate(subNode.getValue("expires"));
		this.generated = Iso8601Dates.parseDate(subNode.getValue("generated"));
		this.licenseNode = subNode.getSubNode("License");
		// Licenses read from configuration never carry a renewal date.
		this.renewal = null;
	}

	/**
	 * No checksum or version check happens here; a null licenseContents becomes an empty License
	 * element.
	 */
	public License(@NonNull String id, @NonNull String moduleClass, @Nullable Date renewal, @NonNull Date expires, @NonNull Date generated,
			@NonNull String hostname, @Nullable ConfigNode licenseContents) {
		this.id = id;
		this.moduleClass = moduleClass;
		this.hostname = hostname;
		this.renewal = renewal;
		this.expires = expires;
		this.generated = generated;
		this.licenseNode = licenseContents == null ? new ConfigElement("License") : licenseContents;
	}

}
