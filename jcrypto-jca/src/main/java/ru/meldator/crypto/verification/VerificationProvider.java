/*
 * Checks library modules against a manifest of `name=hex` digest lines, using the
 * GostR341112v256Spi digest over each whole file. The static initializer reads jcrypto.properties
 * from the library directory and picks the Verification implementation: a named class, or the
 * built-in digest one. It then starts a daemon thread that runs the no-argument check once per
 * period and queues each Result for obtainResult or getResult. The public static methods delegate
 * to that implementation. The digest implementation records modules that pass a by-name check in a
 * shared set, which later periodic checks and isVerified read. On an Android VM setup stops early,
 * the thread loop does not run, and verify(String) answers OK.
 */
package ru.meldator.crypto.verification;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.io.Streams;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR3411Digest;

/**
 * Библиотека для верификациии модулей jcrypto
 */
@ExcludeObfuscation
public final class VerificationProvider {
    private static final Logger LOGGER = Logger.getLogger(VerificationProvider.class.getName());

    /**
     * Holds the names of modules that passed a by-name digest check. It is a concurrent sorted set
     * because the verification thread and callers read and add to it at the same time.
     */
    private static final ConcurrentSkipListSet<String> registeredModules = new ConcurrentSkipListSet<>();

    private static final Thread verificationThread;

    /**
     * Starts true and is cleared on Android, on an interrupt of the thread, or by
     * stopVerification. The thread tests it both before and after each wait.
     */
    private static final AtomicBoolean verificationRunning = new AtomicBoolean(true);

    /**
     * The thread waits on this monitor between runs, so stopVerification can wake it before the
     * period ends.
     */
    private static final Object verificationMutex = new Object();

    private static Verification impl;

    private static Properties props;

    /**
     * The queue is unbounded, so results pile up until callers take or poll them.
     */
    private static final LinkedBlockingQueue<Result> queueResults = new LinkedBlockingQueue<>();

    private static final AtomicBoolean isAndroid = new AtomicBoolean(false);

    /**
     * Set by verificationPropFile to jcrypto-modules.txt in the library directory; checkDigests
     * reads it as the manifest.
     */
    private static File digestFile;

    private static Path verificationPath;

    // 86400000 ms is 24 hours; initialize() may replace it with verification.time.
    private static long verificationTime = 86400000L;

    static {
        // Runs before the thread is built because the loop reads verificationTime and impl. It
        // runs under doPrivileged so that property and file access use this class's permissions
        // when a security manager is active.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {initialize(); return null;});
        verificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (verificationRunning.get()) {
                    synchronized (verificationMutex) {
                        try {
                            // Sleeps up to one period, or until stopVerification notifies the
                            // monitor.
                            verificationMutex.wait(verificationTime);
                        } catch (InterruptedException e) {
                            LOGGER.throwing(e.getMessage(), "JCrypto Verification Thread", e);
                            verificationRunning.set(false);
                        }
                    }
                    // Checked again so that a stop during the wait does not trigger one more
                    // verification.
                    if (verificationRunning.get()) {
                        try {
                            // The no-argument check covers only registered modules, and its result
                            // is queued even when empty.
                            Result res = VerificationProvider.impl.verify();
                            queueResults.offer(res);
                        } catch (VerificationException e) {
                            LOGGER.throwing(e.getMessage(), "JCrypto Verification Thread", e);
                        }
                    }
                }
            }
        });
        verificationThread.setName("JCrypto Verification Thread");
        // As a daemon the thread does not keep the JVM alive; the shutdown hook stops it and joins
        // it.
        verificationThread.setDaemon(true);
        verificationThread.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopVerification()));
    }

    /**
     * Остановка верификации
     */
    public static void stopVerification() {
        // The flag is cleared before the notify. A woken thread then sees it false, skips
        // verifying and leaves its loop, and join returns once that has happened.
        verificationRunning.set(false);
        synchronized (verificationMutex) {
            verificationMutex.notifyAll();
        }
        try {
            verificationThread.join();
        } catch (InterruptedException e) {
            // The caller's interrupt status is kept for it to act on.
            Thread.currentThread().interrupt();
        }
    }

    private static void initialize() {
        String osName = System.getProperty("os.name");
        // Locale.US keeps the case conversion independent of the default locale.
        String osNameU = osName.toUpperCase(Locale.US);
        if (osNameU.startsWith("LINUX")) {
            String vendor = System.getProperty("java.vm.vendor").toUpperCase();
            // Android is detected as a Linux VM whose vendor starts with "THE ANDROID". Returning
            // here leaves the properties unread and no implementation chosen.
            if (vendor.startsWith("THE ANDROID")) {
                isAndroid.set(true);
                verificationRunning.set(false);
                return;
            }
        }
        props = new Properties();
        boolean propsLoaded = false;
        File propertyFile = null;
        try {
            // If the file cannot be located, the error is logged and the defaults apply: a 24-hour
            // period and DigestVerification.
            propertyFile = verificationPropFile("jcrypto.properties");
        } catch (Exception e) {
            LOGGER.throwing(VerificationProvider.class.getName(), "initialize", e);
        }
        if (propertyFile != null && propertyFile.exists()) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(propertyFile))) {
                props.load(is);
                propsLoaded = true;
            } catch (IOException e) {
                LOGGER.throwing(VerificationProvider.class.getName(), "initialize", e);
            }
        }
        if (propsLoaded) {
            String s = props.getProperty("verification.time");
            if (s != null && !s.isEmpty()) {
                // The value is in milliseconds and becomes the wait timeout of the thread.
                verificationTime = Long.parseLong(s);
            }
            s = props.getProperty("verification.impl");
            if (s != null && !s.isEmpty()) {
                try {
                    // The named class needs a no-argument constructor and must implement
                    // Verification. Any failure is logged and falls back to DigestVerification
                    // below.
                    Class<?> clazz = Class.forName(s);
                    impl = (Verification) clazz.newInstance();
                } catch (Exception e) {
                    LOGGER.throwing(VerificationProvider.class.getName(), "initialize", e);
                }
            }
        }
        // Если не удалось инициализировать нужную реализацию, то берём верификацию по-умолчанию
        if (impl == null) {
            impl = new DigestVerification();
        }
    }

    private static File verificationPropFile(String name) throws Exception {
        // The library directory is jcrypto.home plus "lib" when that property is set, otherwise
        // the directory that holds this class's code location. For example, jcrypto.home=/opt/jc
        // gives /opt/jc/lib/jcrypto.properties and /opt/jc/lib/jcrypto-modules.txt.
        String jcryptoHome = System.getProperty("jcrypto.home");
        String lib;
        if (jcryptoHome == null || jcryptoHome.isEmpty()) {
            // For a jar the location is the jar file itself, so its parent is the directory
            // holding it.
            Path path = Paths.get(getLocation(VerificationProvider.class).toURI());
            lib = path.getParent().toString();
        } else {
            lib = jcryptoHome + File.separator + "lib";
        }

        // This side effect fixes the directory and manifest that checkDigests later uses.
        verificationPath = Paths.get(lib);
        digestFile = new File(verificationPath + File.separator + "jcrypto-modules.txt");
        return new File(lib + File.separator + name);
    }

    /**
     * Получение очередного результата верификации. При отсутствии результата ждет его в блокирующем режиме
     *
     * @return {@code Result} результат верификации
     * @throws InterruptedException при отсутствии результата ожидание прервано
     */
    public static Result obtainResult() throws InterruptedException {
        return queueResults.take();
    }

    /**
     * Получение очередного результата верификации. При отсутствии результата сразу возвращает {@code null}
     *
     * @return {@code Result} результат верификации
     */
    public static Result getResult() {
        return queueResults.poll();
    }

    /**
     * Верификация модуля
     *
     * @param moduleName имя модуля
     * @return {@code VerificationState} состояние модуля при проверке
     * @throws VerificationException в случае ошибки
     */
    public static VerificationState verify(String moduleName) throws VerificationException {
        // The Android shortcut exists only here; the other entry points delegate straight to impl.
        if (isAndroid.get()) return VerificationState.OK;

        return impl.verify(moduleName);
    }

    /**
     * Верификация нового/необработанного модуля(модулей)
     *
     * @return {@code Result} результат верификации
     * @throws VerificationException в случае ошибки
     */
    public static Result verify() throws VerificationException {
        return impl.verify();
    }

    /**
     * Верификация всех модулей
     *
     * @return {@code Result} результат верификации
     * @throws VerificationException в случае ошибки
     */
    public static Result verifyAll() throws VerificationException {
        return impl.verifyAll();
    }

    /**
     * Верифицирован ли модуль
     *
     * @param moduleName имя модуля
     * @return <b>true</b> - если модуль верифицирован, иначе <b>false</b>
     */
    public static boolean isVerified(String moduleName) {
        // Matching is by substring, so isVerified("gost") is true if any registered name merely
        // contains "gost". Only modules that passed a by-name check are in the set.
        for (String module : registeredModules) {
            if (module.contains(moduleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Верификация настроечного файла приложения
     *
     * @param fileName имя файла
     * @return {@code Result} результат верификации
     * @throws VerificationException в случае ошибки
     */
    public static Result verifyApplication(String fileName) throws VerificationException {
        return impl.verifyApplication(fileName);
    }

    private static byte[] calcFileHash(final String path) throws VerificationException {
        // The whole file is read into memory and hashed in a single update.
        GostR3411Digest spi = new GostR341112v256Spi();
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] data = Streams.readFully(fis);
            spi.engineUpdate(data, 0, data.length);
        } catch (IOException e) {
            LOGGER.throwing(VerificationProvider.class.getName(), "calcFileHash", e);
            throw new VerificationException("Unexpected digest error", e);
        }
        return spi.engineDigest();
    }

    /**
     * Tries the protection domain's code source first and otherwise derives the location from the
     * class resource URL. For example,
     * jar:file:/opt/lib/a.jar!/ru/meldator/crypto/verification/VerificationProvider.class loses
     * the class path suffix, then the "jar:" prefix and the trailing "!/", leaving
     * file:/opt/lib/a.jar.
     */
    private static URL getLocation(Class<?> c) throws VerificationException {
        if (c == null) return null;
        // Try the easy way first
        try {
            URL location = c.getProtectionDomain().getCodeSource().getLocation();
            if (location != null) return location;
        } catch (SecurityException | NullPointerException e) {
            // Fail back to the hard way below
        }
        URL resource = c.getResource(c.getSimpleName() + ".class");
        if (resource == null) return null;
        String s = resource.toString();
        String suffix = c.getCanonicalName().replace('.', '/') + ".class";
        // Gives up with null when the resource URL does not end in the class's package path.
        if (!s.endsWith(suffix)) return null;
        s = s.substring(0, s.length() - suffix.length());
        if (s.startsWith("jar:")) {
            s = s.substring(4, s.length() - 2);
        }
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            throw new VerificationException(e.getMessage(), e);
        }
    }

    /**
     * Implements all four checks over the manifest. The module checks map to checkDigests with a
     * name, with "" meaning registered modules, or with "all".
     */
    static final class DigestVerification implements Verification {

        @Override
        public final VerificationState verify(String moduleName) throws VerificationException {
            // Returns the state of the first entry, which is either the first passing match or a
            // failure entry.
            return checkDigests(moduleName).get().get(0).state;
        }

        @Override
        public final Result verify() throws VerificationException {
            return checkDigests("");
        }

        @Override
        public final Result verifyAll() throws VerificationException {
            return checkDigests("all");
        }

        /**
         * The caller names a manifest of the same `name=hex` form, and its modules are resolved
         * against that manifest's directory. Any exception, such as a non-empty line without "="
         * making substring throw, is rethrown as a VerificationException.
         */
        @Override
        public final Result verifyApplication(String fileName) throws VerificationException {
            List<Pair> lst = new ArrayList<>();
            try {
                Path path = Paths.get(fileName);
                String lib = path.toAbsolutePath().getParent().toString();

                File file = new File(path.toUri());
                if (!file.exists()) {
                    // If the given path does not exist, both the manifest and its modules are
                    // looked up in the library directory instead.
                    Path pp = Paths.get(getLocation(VerificationProvider.class).toURI());

                    lib = pp.getParent().toString();
                    path = Paths.get(lib + "/" + fileName);
                }

                List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                for (String line : lines) {
                    if (!line.isEmpty()) {
                        int p = line.indexOf("=");
                        String moduleName = line.substring(0, p);
                        line = line.substring(p + 1).toLowerCase();
                        byte[] expected = Hex.decode(line);
                        byte[] actual = calcFileHash(lib + File.separator + moduleName);
                        // Arrays.equals compares length and every byte, so a digest of the wrong
                        // length also fails.
                        if (!Arrays.equals(actual, expected)) {
                            LOGGER.warning("Wrong digest for module " + moduleName);
                            lst.add(new Pair(moduleName, VerificationState.INTEGRITY_CHECK_FAILED));
                        } else {
                            lst.add(new Pair(moduleName, VerificationState.OK));
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.throwing(VerificationProvider.class.getName(), "verifyApplication", e);
                throw new VerificationException(e.getMessage(), e);
            }
            return new Result(lst);
        }

        /**
         * The result depends on the mode. "all" hashes every listed module. A name hashes the
         * lines whose module name contains it and stops at the first pass. "" hashes only
         * registered modules and reports failures only.
         */
        private static Result checkDigests(String moduleName) throws VerificationException {
            List<Pair> lst = new ArrayList<>();
            // With nothing registered, the periodic check reports a single failure named ""
            // without reading the manifest.
            if (moduleName.isEmpty() && registeredModules.isEmpty()) {
                lst.add(new Pair("", VerificationState.INTEGRITY_CHECK_FAILED));
                return new Result(lst);
            }
            try {
                // The manifest is reread on every call, so a missing file surfaces as a
                // VerificationException.
                List<String> lines = Files.readAllLines(Paths.get(digestFile.getPath()), StandardCharsets.UTF_8);
                if (!lines.isEmpty()) {
                    for (String line : lines) {
                        if (!line.isEmpty()) {
                            int p = line.indexOf("=");
                            String listedModule = line.substring(0, p);
                            // Lines are filtered by mode before hashing. "all" keeps every line, a
                            // name keeps lines containing it, and "" keeps only registered
                            // modules.
                            if (!"all".equals(moduleName) &&
                                (!moduleName.isEmpty() && !listedModule.contains(moduleName)
                                    || moduleName.isEmpty() && !registeredModules.contains(listedModule))) {
                                continue;
                            }
                            line = line.substring(p + 1).toLowerCase();
                            byte[] expected = Hex.decode(line);
                            byte[] actual = calcFileHash(verificationPath + File.separator + listedModule);
                            if (!Arrays.equals(actual, expected)) {
                                LOGGER.warning("Wrong digest for module " + listedModule);
                                lst.add(new Pair(listedModule, VerificationState.INTEGRITY_CHECK_FAILED));
                            } else {
                                // Registration happens only on a passing by-name check, and it is
                                // what lets later periodic checks and isVerified include the
                                // module.
                                if (!moduleName.equals("all") && !moduleName.isEmpty() && !registeredModules.contains(
                                    listedModule)) {
                                    registeredModules.add(listedModule);
                                }
                                // In the empty-name mode, passing modules add no entry. The result
                                // then lists only failures, and is empty when every registered
                                // module passed.
                                if (!moduleName.isEmpty()) {
                                    lst.add(new Pair(listedModule, VerificationState.OK));
                                    if (!"all".equals(moduleName)) {
                                        // Only a pass ends the scan. If two lines contain the name
                                        // and the first fails, the result is [failure, OK], and
                                        // verify(String) reports the failure.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // If a by-name or "all" check matched nothing, the result still holds one
                    // failure entry, named by the requested name. That is why verify(String) can
                    // always read element 0.
                    if (lst.isEmpty() && !moduleName.isEmpty()) {
                        lst.add(new Pair(moduleName, VerificationState.INTEGRITY_CHECK_FAILED));
                    }
                } else {
                    // An empty manifest yields one failure entry named "".
                    lst.add(new Pair("", VerificationState.INTEGRITY_CHECK_FAILED));
                }
            } catch (IOException e) {
                LOGGER.throwing(VerificationProvider.class.getName(), "verify", e);
                throw new VerificationException(e.getMessage(), e);
            }
            return new Result(lst);
        }
    }

}
