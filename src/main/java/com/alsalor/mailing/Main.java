/*
 * Starts a clustered Vert.x instance with Hazelcast configured from cluster.yaml and deploys one
 * MailingVerticle once clustering succeeds. A failed cluster start, or an exception while building
 * the configuration, is printed to standard output and nothing is deployed.
 */
package com.alsalor.mailing;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Main {

    public static void main(String[] args) {
        try {

            FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
            ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
            VertxOptions options = new VertxOptions().setClusterManager(mgr);
            // Five minutes in milliseconds: 1000 × 60 × 5 = 300000.
            options.setBlockedThreadCheckInterval(1000 * 60 * 5l);

            Vertx.clusteredVertx(options, res -> {
                if (res.succeeded()) {
                    Vertx vertx = res.result();
                    vertx.deployVerticle(new MailingVerticle());
                } else {
                    System.out.println(res.cause());
                }
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
