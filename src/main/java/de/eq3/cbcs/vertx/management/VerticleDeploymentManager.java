/*
 * Callers register verticles with add and then call deploy once. deployNext walks a snapshot of
 * that order by index. Before each verticle it fails if any entry is in the critical map.
 * Otherwise it polls every 50 ms until all of the verticle's annotated conditions are keys in the
 * conditions map, and only then deploys the verticle and moves on. The done handler is called once
 * per deploy: with success after the last verticle, or with the first failure, after which no
 * further verticles are deployed.
 */
package de.eq3.cbcs.vertx.management;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForConditions;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploys verticles one after the other, in the order they were added. A verticle marked with {@link WaitForCondition}
 * or {@link WaitForConditions} is deployed once its conditions are in the map <code>deployment.conditions</code>; the
 * deployment fails when a condition turns up in <code>deployment.critical</code>.
 */
public class VerticleDeploymentManager {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(VerticleDeploymentManager.class);

	/** how often the conditions are checked */
	private static final long CONDITION_CHECK_PERIOD = 50;

	private final Vertx vertx;

	/**
	 * LinkedHashMap keeps insertion order, which is the deployment order. Adding the same verticle
	 * instance again replaces its options but keeps its first position.
	 */
	private final Map<Verticle, DeploymentOptions> verticles = new LinkedHashMap<>();

	public VerticleDeploymentManager(final Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * Adds a verticle to deploy with one instance.
	 */
	public VerticleDeploymentManager add(final Verticle verticle) {
		return add(verticle, new DeploymentOptions());
	}

	public VerticleDeploymentManager add(final Verticle verticle, final DeploymentOptions options) {
		verticles.put(verticle, options);
		return this;
	}

	/**
	 * Deploys the added verticles.
	 *
	 * @param done
	 *            called when all are deployed or one failed
	 */
	public void deploy(final Handler<AsyncResult<Void>> done) {
		// Works on a copy of the keys, so verticles added while a deployment runs are not picked
		// up by it.
		deployNext(new ArrayList<>(verticles.keySet()), 0, done);
	}

	private void deployNext(final List<Verticle> pending, final int index, final Handler<AsyncResult<Void>> done) {
		// Also covers an empty manager: with no verticles, done succeeds at once.
		if (index == pending.size()) {
			done.handle(Future.succeededFuture());
			return;
		}
		final Verticle verticle = pending.get(index);
		// The check runs before every attempt, including each poll, so a critical entry that
		// appears while a verticle waits stops the deployment at the next check.
		final LocalMap<String, String> critical = vertx.sharedData().getLocalMap("deployment.critical");
		if (!critical.isEmpty()) {
			failed(verticle, new IllegalStateException("critical conditions unfulfillable: " + critical.keySet()), done);
		} else if (!conditionsFulfilled(verticle)) {
			// Retries the same index later instead of blocking the event loop. There is no retry
			// limit: a condition that never appears keeps the polling going until a critical entry
			// shows up.
			vertx.setTimer(CONDITION_CHECK_PERIOD, timerId -> deployNext(pending, index, done));
		} else {
			// Options are looked up by the verticle instance. The next index is started only from
			// this completion handler, which keeps deployments strictly one after another.
			vertx.deployVerticle(verticle, verticles.get(verticle), result -> {
				if (result.succeeded()) {
					logger.debug("SYSTEM: {} deployed", verticle.getClass().getSimpleName());
					deployNext(pending, index + 1, done);
				} else {
					failed(verticle, result.cause(), done);
				}
			});
		}
	}

	private void failed(final Verticle verticle, final Throwable cause, final Handler<AsyncResult<Void>> done) {
		logger.error("SYSTEM: deployment of " + verticle.getClass().getSimpleName() + " failed", cause);
		done.handle(Future.failedFuture(cause));
	}

	private boolean conditionsFulfilled(final Verticle verticle) {
		final List<WaitForCondition> conditions = new ArrayList<>();
		final Class<?> type = verticle.getClass();
		// Collects both a single WaitForCondition and the entries of a WaitForConditions
		// container, so a class may use either form or both.
		if (type.isAnnotationPresent(WaitForCondition.class)) {
			conditions.add(type.getAnnotation(WaitForCondition.class));
		}
		if (type.isAnnotationPresent(WaitForConditions.class)) {
			conditions.addAll(Arrays.asList(type.getAnnotation(WaitForConditions.class).value()));
		}
		final LocalMap<String, String> fulfilled = vertx.sharedData().getLocalMap("deployment.conditions");
		for (final WaitForCondition condition : conditions) {
			// Only the presence of the key counts; its value is ignored. A verticle with no
			// conditions passes at once.
			if (!fulfilled.containsKey(condition.value())) {
				return false;
			}
		}
		return true;
	}
}
