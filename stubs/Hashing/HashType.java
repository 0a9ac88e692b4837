// Stand-in for the Hashing library's HashType: the digest a hash is calculated with.
package Hashing;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public enum HashType {
	htMD5,
	htSHA1,
	htSHA256;

	public Digest NewDigest() {
		switch (this) {
			case htMD5:
				return new MD5Digest();
			case htSHA1:
				return new SHA1Digest();
			default:
				return new SHA256Digest();
		}
	}

	/**
	 * Restores a digest from the state its getEncodedState() exported.
	 */
	public Digest NewDigest(byte[] encodedState) {
		switch (this) {
			case htMD5:
				return new MD5Digest(encodedState);
			case htSHA1:
				return new SHA1Digest(encodedState);
			default:
				return new SHA256Digest(encodedState);
		}
	}
}
