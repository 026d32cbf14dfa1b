/**
 * Marks this package as a Vert.x codegen module, so the service proxy is generated.
 */
@ModuleGen(name = "milerix-cloud-metrics", groupPackage = "io.milerix.cloud.metrics")
package io.milerix.cloud.metrics;

import io.vertx.codegen.annotations.ModuleGen;
