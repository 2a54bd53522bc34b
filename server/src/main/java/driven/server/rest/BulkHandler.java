/*
 * Receives agent uploads as a stream of PutItem JSON values, gzip-decoded when the request says
 * so, and stores them in Elasticsearch. Control runs from upload through handleJournal, which
 * writes the journal unless the request suppresses it, then insert, which sends one bulk put. If
 * that put fails validation, insert falls back to putting items one at a time. Each per-item
 * response is sorted into retryable or non-retryable failures, app items are bound through
 * BindingService, and flagged items are handed to ESIndexMover. The reply lists the map keys
 * counted as processed and carries received/processed counts, while all instances share the static
 * metrics and the plugin-version warning cache.
 */
package driven.server.rest;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.metrics.Metrics;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.protocol.ProtocolServerAction;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.PutItem;
import driven.server.binding.BindingService;
import driven.server.es.bulk.BulkManager;
import driven.server.es.move.ESBulkMoveResult;
import driven.server.es.move.ESIndexMover;
import driven.server.journal.Journalist;
import driven.server.util.ProtocolToleranceResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.rest.RestStatus;

/**
 * rest api for uploading data from agents
 */

@Path("bulk")
@RequestScoped
@Consumes("application/json")
@Produces("application/json")
public class BulkHandler {
    /**
     * Public metric names, each passed once to Metrics.getServer* to build the static metric
     * fields below.
     */
    public static final String REST_BULK_UPLOAD_REQUESTS_DURATION = "rest.bulk.request.duration";
    public static final String REST_BULK_UPLOAD_REQUESTS_SUCCEEDED = "rest.bulk.request.succeeded";
    public static final String REST_BULK_UPLOAD_REQUESTS_FAILED = "rest.bulk.request.failed";
    public static final String REST_BULK_UPLOAD_REQUESTS_ACTIVE = "rest.bulk.request.active";
    public static final String REST_BULK_UPLOAD_JOURNAL_DURATION = "rest.bulk.journal.duration";
    public static final String REST_BULK_UPLOAD_JOURNAL_SUPPRESSED = "rest.bulk.journal.suppressed";
    public static final String REST_BULK_UPLOAD_JOURNAL_FAILED = "rest.bulk.journal.failed";
    public static final String REST_BULK_ES_PUT_DURATION = "rest.bulk.es.put.duration";
    public static final String REST_BULK_ES_PUT_SUCCEEDED = "rest.bulk.es.put.succeeded";
    public static final String REST_BULK_ES_PUT_EMPTY = "rest.bulk.es.put.empty";
    public static final String REST_BULK_ES_PUT_CORRUPT = "rest.bulk.es.put.corrupt";
    public static final String REST_BULK_ES_PUT_FAILED = "rest.bulk.es.put.failed";
    public static final String REST_BULK_ES_DOCS_PER_PUT_REQUESTS = "rest.bulk.es.put.doc.requested";
    public static final String REST_BULK_ES_DOC_SUCCEEDED = "rest.bulk.es.doc.succeeded";
    public static final String REST_BULK_ES_DOC_FAILED = "rest.bulk.es.doc.failed";
    public static final String REST_BULK_ES_DOC_FAILED_CORRUPT = "rest.bulk.es.doc.failed.corrupt";
    public static final String REST_BULK_ES_DOC_FAILED_UNKNOWN = "rest.bulk.es.doc.failed.unknown";

    /**
     * Per-document outcomes for version conflicts (HTTP 409 from Elasticsearch) and for items
     * whose plugin version resolves to a discard action.
     */
    public static final String REST_BULK_ES_DOC_VERSION_CONFLICT = "rest.bulk.es.doc.failed.docVersion.conflicted";
    public static final String REST_BULK_ES_DOC_VERSION_DISCARD = "rest.bulk.es.doc.failed.pluginVersion.discarded";

    /**
     * Metrics are static, so every request-scoped instance updates the same timers, meters and
     * counters.
     */
    private static final Timer UPLOAD_REQUEST_DURATION = Metrics.getServerTimer(REST_BULK_UPLOAD_REQUESTS_DURATION);
    private static final Meter UPLOAD_REQUEST_SUCCEEDED = Metrics.getServerMeter(REST_BULK_UPLOAD_REQUESTS_SUCCEEDED);
    private static final Meter UPLOAD_REQUEST_FAILED = Metrics.getServerMeter(REST_BULK_UPLOAD_REQUESTS_FAILED);
    private static final Counter UPLOAD_REQUEST_ACTIVE = Metrics.getServerCounter(REST_BULK_UPLOAD_REQUESTS_ACTIVE);
    private static final Timer JOURNAL_DURATION = Metrics.getServerTimer(REST_BULK_UPLOAD_JOURNAL_DURATION);
    private static final Counter JOURNAL_SUPPRESSED = Metrics.getServerCounter(REST_BULK_UPLOAD_JOURNAL_SUPPRESSED);
    private static final Counter JOURNAL_FAILED = Metrics.getServerCounter(REST_BULK_UPLOAD_JOURNAL_FAILED);
    private static final Timer PUT_REQUEST_DURATION = Metrics.getServerTimer(REST_BULK_ES_PUT_DURATION);
    private static final Meter PUT_REQUEST_SUCCEEDED = Metrics.getServerMeter(REST_BULK_ES_PUT_SUCCEEDED);
    private static final Meter PUT_REQUEST_EMPTY = Metrics.getServerMeter(REST_BULK_ES_PUT_EMPTY);
    private static final Meter PUT_REQUEST_CORRUPT = Metrics.getServerMeter(REST_BULK_ES_PUT_CORRUPT);
    private static final Meter PUT_REQUEST_FAILED = Metrics.getServerMeter(REST_BULK_ES_PUT_FAILED);
    private static final Meter DOCS_PER_PUT_REQUEST = Metrics.getServerMeter(REST_BULK_ES_DOCS_PER_PUT_REQUESTS);
    private static final Meter PUT_DOC_SUCCEEDED = Metrics.getServerMeter(REST_BULK_ES_DOC_SUCCEEDED);
    private static final Meter PUT_DOC_FAILED = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED);
    private static final Meter PUT_DOC_FAILED_UNKNOWN = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED_UNKNOWN);
    private static final Meter PUT_DOC_FAILED_CORRUPT = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED_CORRUPT);
    private static final Meter PUT_DOC_VERSION_CONFLICT = Metrics.getServerMeter(REST_BULK_ES_DOC_VERSION_CONFLICT);
    private static final Meter PUT_DOC_VERSION_DISCARD = Metrics.getServerMeter(REST_BULK_ES_DOC_VERSION_DISCARD);
    /**
     * Seconds placed in the Retry-After header of every 503 answer sent for ERROR_CLIENT_RETRY.
     */
    private static final int RETRY_AFTER_SECONDS = 10;

    private final BindingService bindingService;
    private final Journalist journalist;
    private final BulkManager bulkManager;
    private final ESIndexMover esIndexMover;
    /**
     * Reader bound to PutItem; readValues on it yields one PutItem per JSON value in the body.
     * Each handler instance builds its own reader.
     */
    private final ObjectReader putItemReader = new ObjectMapper().reader(PutItem.class);

    /**
     * Consulted once per item in findApps, through getProtocolToleranceServerAction, to decide
     * whether that item's plugin version is discarded.
     */
    private ProtocolToleranceResolver protocolToleranceResolver;

    @Inject
    public BulkHandler(BulkManager bulkManager,
                       BindingService bindingService,
                       Journalist journalist,
                       ProtocolToleranceResolver protocolToleranceResolver,
                       ESIndexMover esIndexMover) {
        this.bindingService = bindingService;
        this.journalist = journalist;
        this.bulkManager = bulkManager;
        this.protocolToleranceResolver = protocolToleranceResolver;
        this.esIndexMover = esIndexMover;
    }

    @POST
    @Path("/upload")
    public Response upload(@Context HttpHeaders headers,
                           @Context HttpServletRequest request) throws Exception {
        // The active counter is raised first and lowered in the finally block, so early returns
        // and thrown errors still leave it balanced.
        UPLOAD_REQUEST_ACTIVE.inc();
        Timer.Context uploadTimer = UPLOAD_REQUEST_DURATION.time();
        try {
            List<PutItem> putItems;

            try {
                // Copying into a list drains the reader, so a parse error in any value surfaces
                // here and is caught below rather than halfway through the insert.
                putItems = Lists.newArrayList(putItemReader.readValues(getInput(request)));
                // An empty body is answered 200 with an empty id list and is metered as empty, not
                // as corrupt.
                if (putItems == null || putItems.size() == 0) {
                    PUT_REQUEST_EMPTY.mark(); //not a corrupt message, just an empty message
                    DrivenLogger.LOG.info("null or zero sized upload");
                    return sendResponse(BulkInsertResult.EMPTY_REQUEST, Collections.<PutItem>emptyList());
                }
            } catch (Throwable throwable) {
                // Any read or parse failure becomes CLIENT_ERROR, which sendResponse turns into
                // 400 so the agent does not resend the same bytes.
                DrivenLogger.LOG.error("failed to handle incoming upload rest request", throwable);
                ThrowableUtil.propagateIfVME(throwable);
                PUT_REQUEST_CORRUPT.mark();
                return sendResponse(BulkInsertResult.CLIENT_ERROR, Collections.<PutItem>emptyList());
            }
            BulkInsertResult bulkInsertResult;
            try {
                // Journaling runs before the insert; if it throws, the insert is skipped and the
                // catch below answers with a retryable error.
                handleJournal(headers, putItems);
                bulkInsertResult = insert(putItems);
            } catch (Throwable throwable) {
                DrivenLogger.LOG.error("failed to handle es bulk put request", throwable);
                ThrowableUtil.propagateIfVME(throwable);
                // INTERNAL_SERVER_ERROR carries ERROR_CLIENT_RETRY, so this becomes 503 with
                // Retry-After, no ids, and X-PutItems-Received still set to the parsed item count.
                return sendResponse(BulkInsertResult.INTERNAL_SERVER_ERROR, putItems);
            }
            return sendResponse(bulkInsertResult, putItems);

        } finally {
            uploadTimer.stop();
            UPLOAD_REQUEST_ACTIVE.dec();
        }
    }

    /**
     * Maps the status to HTTP (RETRY to 503 with Retry-After, NO_RETRY to 400, OK to 200) and
     * marks the matching request meter. The body is the id list in every case. Example: five items
     * received and four keys reported gives X-PutItems-Received 5 and X-PutItems-Processed 4.
     */
    private Response sendResponse(BulkInsertResult bulkInsertResult, List<PutItem> putItems) {
        Response.ResponseBuilder responseBuilder;
        switch (bulkInsertResult.getBulkInsertResultStatus()) {
            case ERROR_CLIENT_RETRY:
                UPLOAD_REQUEST_FAILED.mark();
                responseBuilder = Response.status(Response.Status.SERVICE_UNAVAILABLE).header("Retry-After", RETRY_AFTER_SECONDS);
                break;
            case ERROR_CLIENT_NO_RETRY:
                UPLOAD_REQUEST_FAILED.mark();
                responseBuilder = Response.status(Response.Status.BAD_REQUEST);
                break;
            default:
                UPLOAD_REQUEST_SUCCEEDED.mark();
                responseBuilder = Response.ok();
                break;
        }
        return responseBuilder.entity(bulkInsertResult.getIds())
                              .header("X-PutItems-Received", putItems.size())
                              .header("X-PutItems-Processed", bulkInsertResult.getIds().size())
                              .build();
    }

    /**
     * Suppression is counted and skips the journal entirely; the journal timer only measures real
     * journal calls.
     */
    protected void handleJournal(@Context HttpHeaders headers, List<PutItem> putItems) {
        if (isJournalSuppressed(headers)) {
            JOURNAL_SUPPRESSED.inc();
            return;
        }

        //a journalling failure is counted and rethrown, so the ES insert is not attempted
        Timer.Context journalTimer = JOURNAL_DURATION.time();
        try {
            journalist.journal(putItems);
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            JOURNAL_FAILED.inc();
            throw throwable;
        } finally {
            journalTimer.stop();
        }
    }

    /**
     * The body is unzipped when Content-Encoding contains "gzip" anywhere, so "x-gzip" or "gzip,
     * deflate" also match. A missing header reads the raw stream.
     */
    private InputStream getInput(HttpServletRequest request) throws IOException {
        String encoding = request.getHeader("Content-Encoding");
        boolean isGzip = encoding != null && encoding.indexOf("gzip") != -1;
        return isGzip ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();
    }

    /**
     * The docs-per-put meter is marked with the item count before the put. A validation failure
     * falls back to retryItems, and any other exception returns a retryable error with no ids.
     */
    public BulkInsertResult insert(List<PutItem> items) {
        DOCS_PER_PUT_REQUEST.mark(items.size());
        DrivenBulkResponse bulkResponse = null;
        Timer.Context timeContext = PUT_REQUEST_DURATION.time();
        try {
            bulkResponse = bulkManager.put(items);
        } catch (ActionRequestValidationException arvException) {
            DrivenLogger.LOG.debug("caught ActionRequestValidationException, retrying items one by one");
            PUT_REQUEST_FAILED.mark();
            // retryItems runs before the finally block stops the timer, so the measured put
            // duration includes the item-by-item fallback.
            return retryItems(items);
        } catch (Exception exception) {
            PUT_REQUEST_FAILED.mark();
            DrivenLogger.LOG.error("general failure on put() call", exception);
            return BulkInsertResult.INTERNAL_SERVER_ERROR;
        } finally {
            timeContext.stop();
        }

        // Only reached when bulkManager.put returned normally; the per-item responses decide the
        // final status and the list of keys.
        BulkInsertResult insertResult = processBulkResponse(items, bulkResponse);

        if (DrivenLogger.LOG.isDebugEnabled() && insertResult.getBulkInsertResultStatus() != BulkInsertResultStatus.OK) {
            DrivenLogger.LOG.debug("bulk insert failure: {}", insertResult.getBulkInsertResultStatus());
        }
        return insertResult;
    }

    /**
     * Puts each item alone so one corrupt item cannot sink the rest. The status begins as
     * ERROR_CLIENT_NO_RETRY and can only change to ERROR_CLIENT_RETRY. Example: for items a, b, c
     * where b fails validation, the ids are a, b, c and the status stays NO_RETRY unless a or c
     * reports RETRY.
     */
    private BulkInsertResult retryItems(List<PutItem> items) {
        //If the bulk contains corrupt items a ActionRequestValidationException is thrown. We catch it and try to insert the items without the corrupt one.
        BulkInsertResultStatus bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_NO_RETRY; //default: error that can not be recovered from
        List<String> ids = new ArrayList<>();
        for (PutItem item : items) {
            try {
                // A one-element list keeps processBulkResponse's position-based pairing of
                // responses to items correct.
                List<PutItem> itemAsList = Lists.newArrayList(item);
                DrivenBulkResponse bulkResponse = bulkManager.put(itemAsList);
                BulkInsertResult bulkInsertResult = processBulkResponse(itemAsList, bulkResponse);
                ids.addAll(bulkInsertResult.getIds());
                if (bulkInsertResult.getBulkInsertResultStatus() == BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
                    bulkInsertResultStatus = bulkInsertResult.getBulkInsertResultStatus();
                }
            } catch (ActionRequestValidationException arvException) {
                PUT_DOC_FAILED_CORRUPT.mark();
                ids.add(item.getMapKey()); //even if corrupted: reported as processed
            } catch (Exception exception) {
                // Any other failure leaves this item's key out of ids, so it is not reported as
                // processed, and it makes the whole answer retryable.
                bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_RETRY;
            }
        }
        return new BulkInsertResult(bulkInsertResultStatus, ids);
    }

    /**
     * processes the result of the bulk response
     * collects the map keys of the handled docs and returns them to insert()
     */
    private BulkInsertResult processBulkResponse(List<PutItem> items, DrivenBulkResponse bulkResponse) {
        // findApps runs before the loop; besides collecting app items keyed by getKey, it marks
        // discard metrics for the whole batch.
        Map<String, PutItem> appItems = findApps(items);
        List<String> results = new ArrayList<>();
        BulkInsertResultStatus bulkInsertResultStatus = BulkInsertResultStatus.OK;
        BulkItemResponse firstConflictItemResponse = null;
        int countVersionConflicts = 0;
        // Response items are paired with request items by position, which assumes Elasticsearch
        // returns one response per item in request order.
        int position = 0;
        // Failed items collected here are later excluded from the index move.
        Set<PutItem> problematicItems = new HashSet<>();

        //BulkItemResponse responses need to be processed one by one
        for (BulkItemResponse bulkItemResponse : bulkResponse.getBulkResponse().getItems()) {
            PutItem matchingPutItem = items.get(position);
            position++;

            if (bulkItemResponse.isFailed()) {

                problematicItems.add(matchingPutItem);
                PUT_DOC_FAILED.mark();

                RestStatus restStatus = bulkItemResponse.getFailure().getStatus();

                DrivenLogger.LOG.error("es bulk item put failure {}, response: {}, writing item type: {}, key: {}",
                                       bulkItemResponse.getFailureMessage(),
                                       restStatus.name(),
                                       matchingPutItem.getType(),
                                       matchingPutItem.getKey());
                DrivenLogger.LOG.debug("es bulk item put failure {}, response: {}, writing item type: {}, key: {}, value: {}",
                        bulkItemResponse.getFailureMessage(),
                        restStatus.name(),
                        matchingPutItem.getType(),
                        matchingPutItem.getKey(),
                        matchingPutItem.getValue());
                // Failures outside the 4xx range, plus 429 and 404, are treated as transient. The
                // continue skips adding the key and skips binding, so the agent resends the item.
                // Example: 503 leads to retry, and 400 leads to no-retry with the key still
                // reported.
                if (restStatus.getStatus() < 400 || restStatus.getStatus() >= 500 || restStatus.equals(RestStatus.TOO_MANY_REQUESTS)
                        || restStatus.equals(RestStatus.NOT_FOUND)) {
                    bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_RETRY;
                    PUT_DOC_FAILED_UNKNOWN.mark();
                    continue;
                }

                // A 409 conflict is a non-retryable failure; conflicts are only counted here and
                // logged once after the loop.
                if (restStatus != null && restStatus.equals(RestStatus.CONFLICT)) {
                    countVersionConflicts++;
                    if (null == firstConflictItemResponse) {
                        firstConflictItemResponse = bulkItemResponse;
                    }
                    PUT_DOC_VERSION_CONFLICT.mark();
                }

                // RETRY outranks NO_RETRY: once any item is retryable, later non-retryable items
                // cannot downgrade the status.
                if (bulkInsertResultStatus != BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
                    bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_NO_RETRY;
                }

                //sent even if version conflict
                results.add(matchingPutItem.getMapKey());
            } else {
                results.add(matchingPutItem.getMapKey());
                PUT_DOC_SUCCEEDED.mark();
            }

            // Binding uses the response id matched against PutItem keys, and the index the
            // document actually landed in. It runs for successes and non-retryable failures alike.
            if (appItems.containsKey(bulkItemResponse.getId())) {
                bindingService.bind(appItems.get(bulkItemResponse.getId()).getKey(), appItems.get(bulkItemResponse.getId()).getApiKey(), bulkItemResponse.getIndex());
            }
        }



        // The index move is attempted only when no item is retryable; a failed move upgrades the
        // status to RETRY.
        if (bulkInsertResultStatus != BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
            BulkInsertResultStatus moveStatus = handleIndexMove(bulkResponse, problematicItems, results);
            if (moveStatus == BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
                bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_RETRY;
            }
        }

        // firstConflictItemResponse is set with the first conflict, so it is non-null whenever the
        // count is positive.
        if (countVersionConflicts > 0) {
            DrivenLogger.LOG.warn("bulk request got {} version conflicts. First one: VersionConflictEngineException: {}", countVersionConflicts, firstConflictItemResponse.getFailureMessage());
        }

        // The request-level success meter depends only on Elasticsearch item failures; discarded
        // plugin versions do not affect it.
        if (!bulkResponse.getBulkResponse().hasFailures()) {
            PUT_REQUEST_SUCCEEDED.mark();
        }

        return new BulkInsertResult(bulkInsertResultStatus, results);
    }

    /**
     * Removes keys of items whose move did not return SUCCESS from the caller's results list in
     * place, then reports RETRY. An IOException also reports RETRY but leaves results unchanged.
     */
    private BulkInsertResultStatus handleIndexMove(DrivenBulkResponse bulkResponse, Set<PutItem> problematicPutItems, List<String> results) {
        //problematic items are excluded from the move
        if (bulkResponse.hasPutItemsToMove()) {
            try {
                List<PutItem> putItemsToMove = findMovablePutItems(bulkResponse, problematicPutItems);
                ESBulkMoveResult esBulkMoveResult = esIndexMover.move(putItemsToMove);
                if (esBulkMoveResult.hasFailures()) {
                    for (ESBulkMoveResult.MoveResult moveResult : esBulkMoveResult.getEsMoveResults()) {
                        if(moveResult.getStatus() != ESBulkMoveResult.MoveStatus.SUCCESS) {
                            // List.remove(Object) drops only the first equal key, so a key that
                            // appears twice keeps one entry.
                            results.remove(moveResult.getMapKey());
                        }
                    }
                    return BulkInsertResultStatus.ERROR_CLIENT_RETRY;
                }
            } catch (IOException exception) {
                DrivenLogger.LOG.error("problem during index move", exception);
                return BulkInsertResultStatus.ERROR_CLIENT_RETRY;
            }
        }
        return BulkInsertResultStatus.OK;
    }

    /**
     * Membership in the problematic set is decided by PutItem's equals and hashCode, because the
     * move candidates come from the bulk response, not from the loop above.
     */
    private List<PutItem> findMovablePutItems(DrivenBulkResponse bulkResponse, Set<PutItem> problematicPutItems) {
        List<PutItem> items = new ArrayList<PutItem>();
        for (PutItem item : bulkResponse.getPutItemsToMove()) {
            if (!problematicPutItems.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * A TreeMap keyed by getKey; when two app items share a key, the later one wins. Discarded
     * items are left out of the map and metered as failed, but they still have a matching response
     * in processBulkResponse.
     */
    private Map<String, PutItem> findApps(List<PutItem> items) {
        Map<String, PutItem> appItems = new TreeMap<>();
        for (PutItem item : items) {
            if (this.getProtocolToleranceServerAction(item) == ProtocolServerAction.discard) {
                PUT_DOC_VERSION_DISCARD.mark();
                PUT_DOC_FAILED.mark();
                // The warning is logged only when the version is absent from the cache. The put
                // below refreshes access, so a version that keeps arriving warns once and warns
                // again only after ten idle minutes.
                if (!pluginVersionTTLCache.asMap().containsKey(item.getPluginVersion())) {
                    DrivenLogger.LOG.warn("protocol tolerance for plugin version '{}' set to {}", item.getPluginVersion(), ProtocolServerAction.discard);
                }
                pluginVersionTTLCache.put(item.getPluginVersion(), ProtocolServerAction.discard);
                continue;
            }
            if (item.isApp()) {
                appItems.put(item.getKey(), item);
                continue;
            }
        }
        return appItems;
    }

    /**
     * When resolution throws, the resolver's default action is used, so an unknown plugin version
     * is never discarded unless that default is discard.
     */
    protected ProtocolServerAction getProtocolToleranceServerAction(PutItem item) {
        try {
            return protocolToleranceResolver.getProtocolTolerance(item.getPluginVersion()).getServerAction();
        } catch (ProtocolToleranceResolutionException exception) {
            DrivenLogger.LOG.error("{}", exception);
            ProtocolServerAction action = protocolToleranceResolver.getDefaultServerAction();
            DrivenLogger.LOG.warn("using default protocol tolerance server action '{}'", action);
            return action;
        }
    }

    //needed to warn about changing protocol tolerance only once
    static final Cache<String, ProtocolServerAction> pluginVersionTTLCache = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).build();


    /**
     * Journaling is suppressed only when the X-Suppress-Journaling header is present and
     * Boolean.valueOf reads it as true, which ignores case. Null headers or any other value keep
     * journaling on.
     */
    protected boolean isJournalSuppressed(HttpHeaders headers) {
        return headers != null && headers.getRequestHeaders().containsKey("X-Suppress-Journaling") && Boolean.valueOf(headers.getRequestHeaders().getFirst("X-Suppress-Journaling"));
    }

    enum BulkInsertResultStatus {
        /**
         * OK is answered with 200, including the empty-request case.
         */
        OK,
        //we return status codes that allow the plugin to decide if it can retry the request immediately.
        // RETRY is answered with 503 and a Retry-After header.
        // NO_RETRY is answered with 400.
        ERROR_CLIENT_RETRY,
        ERROR_CLIENT_NO_RETRY
    }

    /**
     * Pairs a status with the map keys reported back to the agent as processed; sendResponse
     * writes them as the body and counts them in X-PutItems-Processed.
     */
    static class BulkInsertResult {

        /**
         * Shared constants hold immutable empty lists; only lists built in processBulkResponse are
         * edited in place by handleIndexMove.
         */
        public static final BulkInsertResult INTERNAL_SERVER_ERROR = new BulkInsertResult(BulkInsertResultStatus.ERROR_CLIENT_RETRY, Collections.<String>emptyList());
        public static final BulkInsertResult CLIENT_ERROR = new BulkInsertResult(BulkInsertResultStatus.ERROR_CLIENT_NO_RETRY, Collections.<String>emptyList());
        public static final BulkInsertResult EMPTY_REQUEST = new BulkInsertResult(BulkInsertResultStatus.OK, Collections.<String>emptyList());
        private BulkInsertResultStatus bulkInsertResultStatus;
        private List<String> ids;

        /**
         * Keeps the list reference as given, so later edits to that list, such as
         * handleIndexMove's removals, show up in getIds.
         */
        public BulkInsertResult(BulkInsertResultStatus bulkInsertResultStatus, List<String> ids) {
            this.bulkInsertResultStatus = bulkInsertResultStatus;
            this.ids = ids;
        }

        public BulkInsertResultStatus getBulkInsertResultStatus() {
            return bulkInsertResultStatus;
        }

        public List<String> getIds() {
            return ids;
        }
    }
}
