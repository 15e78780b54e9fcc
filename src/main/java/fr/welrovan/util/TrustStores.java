package fr.welrovan.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Construction d'un contexte SSL qui s'appuie sur le keystore par défaut
 * (cacerts) et, sous Windows, sur le magasin ROOT du système.
 *
 * Les deux magasins sont combinés dans un TrustManager composite en mémoire :
 * un certificat est accepté si L'UN OU L'AUTRE le valide.
 */
final class TrustStores {

    private TrustStores() {}

    static SSLContext sslContext() {
        try {
            // Order matters: cacerts is added first, so it is tried first. It is also the only
            // manager used for client checks. The list is never empty, because managerFor throws
            // rather than return nothing.
            List<X509TrustManager> mgrs = new ArrayList<>();
            // 1) cacerts par défaut (ancres ROOT de Java).
            mgrs.add(managerFor(null));
            // 2) Magasin système sous Windows.
            if (OS.CURRENT == OS.WINDOWS) {
                // Any failure opening the Windows store leaves cacerts as the only manager.
                try {
                    KeyStore root = KeyStore.getInstance("Windows-ROOT");
                    // Windows-ROOT takes no stream or password; it reads the system store.
                    root.load(null, null);
                    mgrs.add(managerFor(root));
                } catch (Exception ignored) {
                    // Magasin indisponible : on tolère avec le seul cacerts.
                }
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and random source keep the defaults; only trust decisions are
            // replaced.
            ctx.init(null, new TrustManager[]{new Composite(mgrs)}, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager managerFor(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks); // ks == null ⇒ cacerts par défaut
        // The first X509TrustManager the factory offers is used.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager x) {
                return x;
            }
        }
        throw new IllegalStateException("Aucun X509TrustManager");
    }

    /**
     * Accepte la chaîne si l'un des TrustManager sous-jacents l'accepte
     * (essais en séquence, succès au premier).
     */
    private static final class Composite implements X509TrustManager {
        private final List<X509TrustManager> managers;

        Composite(List<X509TrustManager> managers) {
            this.managers = managers;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // last is non-null when thrown, since the list always holds at least cacerts.
            CertificateException last = null;
            for (X509TrustManager tm : managers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return; // accepté : on s'arrête.
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last; // aucun n'a accepté : on propage le dernier échec.
        }

        /**
         * Client chains are checked against cacerts only, never the Windows store.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Délègue au premier TrustManager (cacerts).
            managers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> all = new ArrayList<>();
            for (X509TrustManager tm : managers) {
                // Union of all issuers; a certificate present in both stores appears twice.
                all.addAll(List.of(tm.getAcceptedIssuers()));
            }
            return all.toArray(new X509Certificate[0]);
        }
    }
}
