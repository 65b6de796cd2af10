package so.kernel.core.notary;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A signature record expanded with what is known of the signer, the server it came from and the
 * path it has taken.
 */
public class ExternalSignatureRecord2 extends SignatureRecord2 {
    private static final long serialVersionUID = 1L;

    private final UserInfo userInfo;
    private final BigInteger serverId;
    private final List<Info> path;

    /**
     * @param path the path so far; null starts an empty one
     */
    ExternalSignatureRecord2(SignatureRecord2 src, UserInfo userInfo, BigInteger serverId, List<Info> path) {
        super(src);
        this.userInfo = userInfo;
        this.serverId = serverId;
        this.path = path != null ? path : new ArrayList<Info>();
    }

    public List<Info> getPath() {
        return path;
    }
}
