/*
 * Checks that HealthCheck.ping throws an IOException when the target port has no listener.
 */
package org.example.server;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class HealthCheckTest {
    @Test
    void pingFailsWhereNothingListens() throws IOException {
        int port;
        // Binding port 0 takes a free port, and closing the probe leaves that port unused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        assertThrows(IOException.class, () -> HealthCheck.ping("127.0.0.1", port));
    }
}
