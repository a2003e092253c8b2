/*
 * Serves a thread-monitoring HTML page that collects thread dumps from cluster nodes and shows
 * them in one ranked list. handle0 copies the query into instance fields. It then does one of two
 * things: it answers a dropdown AJAX call with JSON, or it filters the nodes, fetches each node's
 * dump JSON in parallel through a proxy URL, merges the threads and ranks them by run time, and
 * joins the title form, deadlock notice and thread blocks into the page. The static
 * EXCEPTION_NODES slot carries the IPs that failed in the latest fetch to both the AJAX reply and
 * the IP dropdown. The embedded script handles expand and collapse, modals, dropdown refresh and
 * remote-call panes in the browser.
 */
package kd.bos.monitor.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.monitor.thread.entity.KeyValueEntity;
import kd.bos.monitor.thread.entity.ThreadDumpInfo;
import kd.bos.monitor.thread.entity.ThreadInfo;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * One instance serves both the full page and the dropdown AJAX calls. handle0 copies query values
 * into instance fields, and the parameterless HTML builders read them back later in the same call.
 */
public class NewThreadDumpHandler extends InnerHandler {

    /**
     * 代理请求头的key，定义见{@link ProxyHandler#PROXY_HEADER_KEY}
     */
    private static final String PROXY_HEADER_KEY = ProxyHandler.PROXY_HEADER_KEY;

    private static final Log logger = LogFactory.getLog(ThreadDumpAllHandler.class);

    /**
     * 代理请求头的值，定义见{@link ProxyHandler#PROXY_HEADER_VALUE}
     */
    private static final String PROXY_HEADER_VALUE = ProxyHandler.PROXY_HEADER_VALUE;

    /**
     * 读取超时时间（秒），默认60秒，可通过系统参数monitor.proxy.readtimeout配置
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    /**
     * Used as a single slot: index 0 holds the set of node IPs whose fetch failed in the most
     * recent full page request, and asynGetAllThreadDumpInfoList replaces that set wholesale.
     * Being static, it is shared by every instance of this handler. It stays empty until the first
     * full request, which is why ajaxDropDownHandle checks isEmpty before reading index 0.
     */
    private static final List<Set<String>> EXCEPTION_NODES = new CopyOnWriteArrayList<>();

    /**
     * Page styles: .modal starts hidden as a dimmed fixed overlay over the whole viewport until
     * openModal sets it to block, .close styles the modal's dismiss cross, and .go-top pins the
     * FLOAT link bar to the bottom right corner.
     */
    private static final String CSS = "<style>\n" +
            "    .modal {\n" +
            "        display: none;\n" +
            "        position: fixed;\n" +
            "        z-index: 1;\n" +
            "        padding-top: 100px;\n" +
            "        left: 0;\n" +
            "        top: 0;\n" +
            "        width: 100%;\n" +
            "        height: 100%;\n" +
            "        overflow: auto;\n" +
            "        background-color: rgb(0,0,0);\n" +
            "        background-color: rgba(0,0,0,0.4);\n" +
            "    }\n" +
            "    .modal-content {\n" +
            "        background-color: #fefefe;\n" +
            "        margin: auto;\n" +
            "        padding: 20px;\n" +
            "        border: 1px solid #888;\n" +
            "        width: 60%;\n" +
            "    }\n" +
            "    .close {\n" +
            "        color: #aaaaaa;\n" +
            "        float: right;\n" +
            "        font-size: 28px;\n" +
            "        font-weight: bold;\n" +
            "    }\n" +
            "    .close:hover,\n" +
            "    .close:focus {\n" +
            "        color: #000;\n" +
            "        text-decoration: none;\n" +
            "        cursor: pointer;\n" +
            "    }\n" +
            "    .go-top {\n" +
            "        position: fixed;\n" +
            "        bottom: 20px;\n" +
            "        right: 20px;\n" +
            "    }  \n" +
            "    .go-top a {\n" +
            "        display: block;\n" +
            "        text-decoration: none;\n" +
            "        color: #333;\n" +
            "        background-color: #f2f2f2;\n" +
            "        border: 1px solid #ccc;\n" +
            "        padding: 10px 20px;\n" +
            "        border-radius: 5px;\n" +
            "        letter-spacing: 2px;\n" +
            "    }" +
            "</style>";

    /**
     * Client script embedded in every full page. getIP asks this same handler for ajaxAppName JSON
     * and rebuilds the ip select, keeping only its first option and colouring exception IPs red.
     * ajaxGet runs the callback only on status 202, which is the status sendResponse always sends.
     * showMore and showLess toggle one stack block by mapping link id more-X to div id hide-X
     * through substring(4). showAllMore and showAllLess copy the live NodeList first because
     * renaming links changes what getElementsByName returns. getRemote fills a placeholder div
     * from ./newremotethreaddump.
     */
    private static final String SCRIPT = "<script>\n" +
            "    function getIP(appName) {\n" +
            "        var url = \"./newthreaddump?ajaxAppName=\" + appName;\n" +
            "        ajaxGet(url, function (response) {\n" +
            "            var ipNode = document.getElementById(\"ip\");\n" +
            "            ipNode.options.length = 1;\n" +
            "            ipJSON = JSON.parse(response);\n" +
            "            var ipList = ipJSON.ips;\n" +
            "            var exceptionIpList = ipJSON.exceptionIps;\n" +
            "            for (var i = 0; i < ipList.length; i++) {\n" +
            "                var textNode = document.createTextNode(ipList[i]);\n" +
            "                var optionNode = document.createElement(\"option\");\n" +
            "                if (isExceptionIp(ipList[i], exceptionIpList)) {\n" +
            "                    optionNode.style.color = \"red\";\n" +
            "                }\n" +
            "                optionNode.appendChild(textNode);\n" +
            "                ipNode.appendChild(optionNode);\n" +
            "            }\n" +
            "        });\n" +
            "\n" +
            "        function isExceptionIp(ip, exceptionIpList) {\n" +
            "            var flag = false;\n" +
            "            for (var i = 0; i < exceptionIpList.length; i++) {\n" +
            "                if (ip === exceptionIpList[i]) {\n" +
            "                    flag = true;\n" +
            "                    break;\n" +
            "                }\n" +
            "            }\n" +
            "            return flag;\n" +
            "        }\n" +
            "    }\n" +
            "    function ajaxGet(url, callback) {\n" +
            "        var xhr = new XMLHttpRequest();\n" +
            "        xhr.open('GET', url, true);\n" +
            "        xhr.send();\n" +
            "        xhr.onreadystatechange = function () {\n" +
            "            if (xhr.readyState === 4 && xhr.status === 202) {\n" +
            "                callback(xhr.responseText);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "function showMore(id) {\n" +
            "    var hide = \"hide\" + id.substring(4)\n" +
            "    var more = document.getElementById(id)\n" +
            "    document.getElementById(hide).style.display = \"block\"\n" +
            "    more.innerHTML = \"收起\";\n" +
            "    more.href = \"javascript:void(0);\"\n" +
            "    more.setAttribute(\"onclick\", \"showLess(id)\")\n" +
            "    more.setAttribute(\"name\", \"less\")\n" +
            "}\n" +
            "function showLess(id) {\n" +
            "    var hide = \"hide\" + id.substring(4)\n" +
            "    var less = document.getElementById(id)\n" +
            "    document.getElementById(hide).style.display = \"none\";\n" +
            "    less.innerHTML = \"展开\";\n" +
            "    less.href = \"javascript:void(0);\"\n" +
            "    less.setAttribute(\"onclick\", \"showMore(id)\")\n" +
            "    less.setAttribute(\"name\", \"more\")\n" +
            "}\n" +
            "function showAllMore() {\n" +
            "    var nodeList = document.getElementsByName(\"hide\")\n" +
            "    var moreNodeList = document.getElementsByName(\"more\")\n" +
            "    var moreList = []\n" +
            "    for (const more of moreNodeList) {\n" +
            "        moreList.push(more)\n" +
            "    }\n" +
            "    for (const node of nodeList) {\n" +
            "        node.style.display = \"block\"\n" +
            "    }\n" +
            "    for (const more of moreList) {\n" +
            "        more.innerHTML = \"收起\"\n" +
            "        more.href = \"javascript:void(0);\"\n" +
            "        more.setAttribute(\"onclick\", \"showLess(id)\")\n" +
            "        more.setAttribute(\"name\", \"less\")\n" +
            "    }\n" +
            "}\n" +
            "function showAllLess() {\n" +
            "    var nodeList = document.getElementsByName(\"hide\")\n" +
            "    var lessNodeList = document.getElementsByName(\"less\")\n" +
            "    var lessList = []\n" +
            "    for (const less of lessNodeList) {\n" +
            "        lessList.push(less)\n" +
            "    }\n" +
            "    for (const node of nodeList) {\n" +
            "        node.style.display = \"none\"\n" +
            "    }\n" +
            "    for (const less of lessList) {\n" +
            "        less.innerHTML = \"展开\";\n" +
            "        less.href = \"javascript:void(0);\"\n" +
            "        less.setAttribute(\"onclick\", \"showMore(id)\")\n" +
            "        less.setAttribute(\"name\", \"more\")\n" +
            "    }\n" +
            "}" +
            "function openModal(id) {\n" +
            "        var modalId = id + \"-modal\";\n" +
            "        var spanId = id + \"-span\";\n" +
            "        var modal = document.getElementById(modalId);\n" +
            "        var span = document.getElementById(spanId);\n" +
            "\n" +
            "        modal.style.display = \"block\";\n" +
            "        span.onclick = function() {\n" +
            "            modal.style.display = \"none\";\n" +
            "        }\n" +
            "        window.onclick = function(event) {\n" +
            "            if (event.target === modal) {\n" +
            "                modal.style.display = \"none\";\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "function getRemote(id, traceId, ipAndPort){\n" +
            "    var div = document.getElementById(id);\n" +
            "    var url = \"./newremotethreaddump?traceId=\" + traceId + \"&ipAndPort=\" + ipAndPort;\n" +
            "    ajaxGet(url, function (response) {\n" +
            "        div.innerHTML = response;\n" +
            "    });\n" +
            "}" +
            "</script>";

    /**
     * Floating link bar styled by .go-top: it jumps back to the top, and expands or collapses
     * every stack block through showAllMore and showAllLess.
     */
    private static final String FLOAT = "<div class=\"go-top\">\n" +
            "    <a href=\"#\">返回顶部</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">展开全部</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">收起全部</a>\n" +
            "</div>";

    /**
     * Selected micro-service name for the form, where "*" means all. handle0 sets it, and
     * titleToHTML uses it to pick the selected option and the IP list.
     */
    private String appNameParam = "*";

    /**
     * Selected instance IP, where "*" means all; titleToHTML marks the matching option as
     * selected.
     */
    private String ipParam = "*";

    /**
     * Thread-type bit mask computed by setSelectChecked: 8 is always set, 4 means live, 2 means
     * web request threads and 1 means service threads. getThreadTypeSelectHTML switches on it; 12
     * (live threads of any type) is both the starting value and the no-filter default.
     */
    private int selected = 12;

    /**
     * Keyword filter echoed back into the key input. In this class it is only forwarded to each
     * node in the access URL; nothing here filters on it.
     */
    private String keyParam = "";

    /**
     * Exclusion keyword, handled like keyParam: echoed into its input and forwarded to the nodes
     * in the access URL.
     */
    private String excludeKeyParam = "";

    /**
     * Number of stack frames shown before the rest is folded into a hidden block. It is always
     * positive after rowParamToInt, and defaults to 20.
     */
    private int rowParam = 20;

    /**
     * True when the isOpen checkbox was submitted. The page then calls showAllMore once the thread
     * blocks are written, and the row input is left blank.
     */
    private boolean isOpenParam = false;

    public NewThreadDumpHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // 监控节点信息获取
        List<NodeInfo> nodeInfoList = ThreadDumpUtil.getSortedNodeInfos();

        // The query is parsed once here for the main branch; setSelectChecked and
        // getAccessUrlOfNodeInfo each parse the same query again themselves.
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
        String ajaxAppName = params.get("ajaxAppName");
        String appName = params.get("appname");
        // With no appname in the query, a cluster of more than ten nodes pre-selects the first
        // node's app, which limits the first load to that app's nodes; ten or fewer nodes fall
        // back to all apps. Example: with 12 nodes whose first belongs to app A, only A's nodes
        // are fetched.
        if (appName == null) {
            if (nodeInfoList.size() > 10) {
                appName = nodeInfoList.get(0).getAppName();
            } else {
                appName = "*";
            }
        }

        // Missing values become the wildcard "*" for ip and empty strings for the keyword filters,
        // so the later equals calls and URL encoding never see null.
        String ip = params.get("ip") == null ? "*" : params.get("ip");
        String key = params.get("key") == null ? "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? "" : params.get("excludeKey");

        // Stored before the AJAX check so both branches leave the fields in the same state; the
        // HTML builders read these fields instead of taking parameters.
        appNameParam = appName;
        ipParam = ip;
        keyParam = key;
        excludeKeyParam = excludeKey;
        // Missing, non-numeric, zero or negative row values all become 20; see rowParamToInt.
        rowParam = rowParamToInt(params.get("row"));
        // Only the presence of isOpen is tested, so isOpen=false still turns full expansion on.
        isOpenParam = params.get("isOpen") != null;
        setSelectChecked(exchange);

        // 带有局部刷新字段，则执行局部刷新
        if (!StringUtils.isEmpty(ajaxAppName)) {
            // Dropdown refresh sent by getIP: it answers with JSON and returns before any node is
            // contacted, so EXCEPTION_NODES keeps the set from the last full request.
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }

        // 过滤出当前需要处理的节点信息列表
        List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, appName, ip);

        // 获取待处理节点信息的线程信息列表
        List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);

        // 按运行时长从大到小进行排序
        List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList);

        // 创建死锁信息列表
        List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);

        // 拼接访问结果数据
        String data = "<font face=\"Helvetica Neue\">"
                + titleToHTML(nodeInfoList)
                + deadLockListToHTML(deadLockList)
                + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                + (isOpenParam ? "<script>showAllMore()</script>" : "")
                + "</font>";
        // The whole page goes out in one response. The trailing showAllMore script sits after the
        // thread blocks in the data, so the hide divs it looks up already exist when it runs.
        sendResponse(exchange, data);
    }

    /**
     * 下拉框局部刷新逻辑处理，刷新时返回的是目标微服务器应用对应的节点信息（ip）json列表<br>
     * 返回结构为{"ips": [$ipList], "exceptionIps": [$exceptionIpList]}
     *
     * @param exchange     访问请求
     * @param ajaxAppName  异步请求的微服务名
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        // Reads the node list again instead of reusing handle0's copy, then groups IPs by app. "*"
        // lists every node's IP; an unknown app name gets an empty Multimap collection, so "ips"
        // becomes an empty JSON array.
        List<NodeInfo> nodeInfoList = ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);
        StringBuilder data = new StringBuilder();
        try {
            // The reply has the shape {"ips": [...],"exceptionIps":[...]}. exceptionIps is []
            // until a full page request has filled slot 0, and afterwards it is that request's
            // failed-IP set, whatever app is asked for.
            data.append("{\"ips\": ")
                    .append(ajaxAppName.equals("*") ? JSONUtils.toString(allIpList) : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName)))
                    .append(",\"exceptionIps\":")
                    .append(EXCEPTION_NODES.isEmpty() ? "[]": JSONUtils.toString(EXCEPTION_NODES.get(0)))
                    .append("}");
            // Sent as text/html with status 202 like the page itself, and getIP parses the text as
            // JSON whatever the content type. A write failure is swallowed here, so the browser
            // callback simply never fires.
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * 过滤出待处理的节点信息
     *
     * @param nodeInfoList 待过滤的节点信息列表
     * @param appName      应用服务名
     * @param ip           实例ip
     * @return List<NodeInfo>
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        // get all app_name and ip multimap
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        // filter nodeInfoList
        // if ip not equal "*", then filterNodeInfoList will have at most one element (none for an unknown ip)
        // if ip equal "*", but appName not equal "*", then filterNodeInfoList will have multiple elements
        // (map value is a list associated with app_name)
        // if both appName and ip are equal "*", then filterNodeInfoList = originNodeInfoList
        if (!ip.equals("*")) {
            // A concrete ip overrides appName entirely: the node is chosen by IP alone, even if it
            // belongs to an app other than the one selected.
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            // getNodeInfoByIp returns the first node with that IP, or null for an unknown one;
            // null leaves the list empty, so the page shows no threads.
            NodeInfo nodeInfo = getNodeInfoByIp(ip, nodeInfoList);
            if (nodeInfo != null) {
                filteredNodeInfoList.add(nodeInfo);
            }
            return filteredNodeInfoList;
        } else {
            if (appName.equals("*")) {
                // Returns the caller's list itself, not a copy.
                return nodeInfoList;
            } else {
                // Copied out of the Multimap view; an unknown app name gives an empty list and
                // thus no fetches.
                return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
            }
        }
    }

    /**
     * Used for both the HTML page and the AJAX JSON reply.
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        // The content length is the UTF-8 byte count, not the character count; each Chinese label
        // character takes three bytes, so using String.length would truncate the body.
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Status 202, not 200. The embedded ajaxGet only runs its callback for 202, so the two
        // must change together.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; nothing may be written to it after this call.
        exchange.close();
    }

    /**
     * Runs in the fetch worker threads before ranking, so once createSortedThreadDumpInfoList adds
     * the rank the final name reads like "3.name [link]". The link opens the log query page, in a
     * named window, for this node's app, instance and the thread's trace id.
     */
    private void addOperateToThreadName(AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            // Threads without a trace id get no log link.
            if (threadDumpInfo.getTraceId() != null) {
                threadDumpInfo.setShowThreadName(
                        threadDumpInfo.getShowThreadName()
                        + " [" + "<a href=./#/logQuery-new?"
                        + "appName=" + nodeInfo.getAppName()
                        + "&instanceId=" + nodeInfo.getInstanceId()
                        + "&traceId=" + threadDumpInfo.getTraceId()
                        + " target=view_window>"
                        + Resources.getString("查看日志", "NewThreadDumpHandler_11", "bos-monitor")
                        + "</a>]");
            }
        }
    }

    /**
     * Builds the bit mask that getThreadTypeSelectHTML reads, from the live and threadname query
     * values.
     */
    private void setSelectChecked(HttpExchange exchange) {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());

        // Bit 8 is always on, so every mask built here falls in 8..15, the range the switch cases
        // cover.
        int value = 8;
        int live = 1 << 2;
        int webRequest = 1 << 1;
        int service = 1 << 0;

        // Only the exact text "true" sets the live bit; live=false or any other text leaves it
        // off.
        if (params.get("live") != null && params.get("live").equals("true")) {
            value |= live;
        }
        // These are substring tests, so threadname=RpcRequest,http-request-pool sets both bit 2
        // and bit 1. Example: live=true with that threadname gives 8|4|2|1 = 15.
        if (params.get("threadname") != null && (params.get("threadname")).contains("http-request-pool")) {
            value |= webRequest;
        }
        if (params.get("threadname") != null && (params.get("threadname")).contains("RpcRequest")) {
            value |= service;
        }
        // With neither parameter, as on a first visit, the mask is forced to 12, meaning all live
        // threads.
        if (params.get("live") == null && params.get("threadname") == null) {
            value = 12;
        }

        selected = value;
    }

    /**
     * 整理所有线程信息并排序
     * @param allThreadDumpInfoList 多节点线程监控信息列表
     * @return List<ThreadDumpInfo>
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        // sort all threads to get list based on duration
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        // A null entry is skipped. Before the sort, the list holds each node's threads in the
        // order the fetches completed.
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        // Threads with an empty duration sort after all timed ones, and the rest go longest first.
        // Example: durations "500", "" and "1200" end up as 1200, 500, then the empty one.
        threadDumpInfoList.sort((o1, o2) -> {
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            } else if (o1.getDuration().equals("")) {
                return 1;
            } else if (o2.getDuration().equals("")) {
                return -1;
            }
            // Descending order comes from passing o2 before o1. Durations must be empty or numeric
            // text for this comparison.
            return Long.compare(Long.parseLong(o2.getDuration()), Long.parseLong(o1.getDuration()));
        });

        // 排序后添加排名标识
        int index = 1;
        // The 1-based rank is added after sorting, so it reflects position across all fetched
        // nodes, not within one node.
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            threadDumpInfo.setShowThreadName(index + "." + threadDumpInfo.getShowThreadName());
            index++;
        }
        return threadDumpInfoList;
    }

    /**
     * Concatenates every node's deadlock entries in fetch order, skipping null results and null
     * lists.
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null && allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * Builds the proxy URL sent to one node. live defaults to true when absent and becomes false
     * for any value other than "true". threadname, key and excludeKey are URL-encoded, while
     * appname and ip go in as they are.
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
        boolean live = true;
        if (params.get("live") == null) {
            live = true;
        } else if (params.get("live").equals("true")) {
            live = true;
        } else {
            live = false;
        }
        String threadName = params.get("threadname") == null ? "" : params.get("threadname");
        String key = params.get("key") == null ? "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? "" : params.get("excludeKey");
        return nodeInfo.getMonitorUrl(false)
                + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy"
                + "&appname=" + nodeInfo.getAppName() + "&ip=" + nodeInfo.getIp()
                + (live ? "&live=true" : "&live=false")
                + "&threadname=" + UrlUtils.encode(threadName) + "&key=" + UrlUtils.encode(key) + "&excludeKey=" + UrlUtils.encode(excludeKey);
    }

    /**
     * Groups IPs by app name, keeping duplicates and insertion order per app; get on an absent app
     * returns an empty collection rather than null.
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, String> multimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            multimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return multimap;
    }

    /**
     * The same grouping with whole NodeInfo values, used by getFilteredNodeInfoList.
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, NodeInfo> multimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            multimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return multimap;
    }

    /**
     * Linear scan that returns the first match, or null when no node has that IP.
     */
    private NodeInfo getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList) {
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (ip.equals(nodeInfo.getIp())) {
                return nodeInfo;
            }
        }
        return null;
    }

    /**
     * All IPs in node-list order, duplicates included.
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * Distinct app names. A HashSet does not keep node-list order, so the order of the app
     * dropdown options is not fixed.
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }
        return appNameSet;
    }

    /**
     * Adds the proxy header pair taken from ProxyHandler to the GET. Any failure is rethrown
     * wrapped, and the calling task turns it into an exception IP.
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            // The connect timeout is 5000 ms, and the read timeout converts seconds to
            // milliseconds; the default 60 gives 60000 ms. Together they bound how long one task
            // can keep the latch from reaching zero.
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * A null body yields null, which the caller drops without marking the node as failed; a parse
     * IOException is rethrown wrapped, which does mark it.
     */
    private AllThreadDumpInfo castJsonToAllThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

    /**
     * Fetches every filtered node in parallel and waits for all of them. Results go into a
     * CopyOnWriteArrayList because several pool threads add to it at the same time.
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(List<NodeInfo> filterNodeInfoList, HttpExchange exchange) {
        // A new pool of four threads is made for each request, so at most four nodes are queried
        // at once and the rest wait in the queue.
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        // One count per node. With an empty node list the count is zero, so await returns at once
        // and the result is empty.
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        Set<String> exceptionNodes = ConcurrentHashMap.newKeySet();
        try {
            // 非阻塞执行异步操作，由每个accessUrlOfNodeInfo对应的子执行线程来处理请求超时问题
            if (EXCEPTION_NODES.isEmpty()) {
                // Slot 0 gets this request's empty set before any task runs, so failures from
                // earlier requests are dropped, and readers of the slot see this set fill up as
                // tasks fail.
                EXCEPTION_NODES.add(exceptionNodes);
            } else {
                EXCEPTION_NODES.set(0, exceptionNodes);
            }
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {
                // Each task reaches the exchange only through its query string. The only things it
                // shares are the result list and exceptionNodes, both concurrent collections.
                executorService.submit(() -> {
                    try {
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        AllThreadDumpInfo allThreadDumpInfo = castJsonToAllThreadDumpInfo(allThreadDumpInfoJson);
                        // Thread names are decorated here, on this node's own result, before the
                        // result becomes visible in the shared list.
                        if (allThreadDumpInfo != null) {
                            addOperateToThreadName(allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e) {
                        // Any failure in building the URL, fetching or parsing records the node's
                        // IP, which then shows red in the IP dropdown.
                        exceptionNodes.add(filteredNodeInfo.getIp());
                    } finally {
                        // Counted down in finally, so a failing task still releases the waiting
                        // request thread.
                        countDownLatch.countDown();
                    }
                });
            }
            // 主线程等待异步请求返回/请求超时处理
            try {
                // Blocks the request thread until every task has finished; if interrupted, it
                // stops waiting and returns whatever results are in so far.
                countDownLatch.await();
            } catch (InterruptedException ignore) {}
        } finally {
            // shutdown lets queued and running tasks finish but accepts no new ones, so the pool's
            // threads end once the work drains.
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }

    /**
     * Renders each ranked thread as a block of name, statistics, current method spans and stack. A
     * thread with a remote IP and port gets a two-column flex row instead, and the browser fills
     * its right column later.
     */
    private String threadDumpInfoListToHTML(List<ThreadDumpInfo> threadDumpInfoList) {
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if (remoteIPAndPort == null) {
                // Bold blue ranked name, then statistics, spans and stack; each of the last three
                // may be empty.
                content.append("<b style=\"color: blue\">")
                        .append(threadDumpInfo.getShowThreadName())
                        .append("</b>").append("<br>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("<br>");
            } else {
                StringBuilder remoteContent = new StringBuilder();
                // The first UUID segment, eight hex characters, serves as the placeholder div id.
                String remoteId = UUID.randomUUID().toString().split("-")[0];
                // The inline script calls getRemote, which is defined in SCRIPT and so placed
                // earlier in the page by titleToHTML. It loads the remote side's view for this
                // trace and ip:port from ./newremotethreaddump into the placeholder.
                remoteContent
                        .append("<div id=").append(remoteId).append(" style=\"display: flex; align-items: flex-start\">")
                        .append("</div>")
                        .append("<script>")
                        .append(" getRemote('").append(remoteId).append("'")
                        .append(",'").append(threadDumpInfo.getTraceId()).append("'")
                        .append(",'").append(threadDumpInfo.getRemoteIPAndPort()).append("')")
                        .append("</script>");
                // The left column has a fixed width of 900px with word wrapping, so long stack
                // lines do not push the remote column off screen.
                content
                        .append("<div style=\"display: flex; align-items: flex-start\">")
                        .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                        .append("<b style=\"color: blue\">")
                        .append(threadDumpInfo.getShowThreadName())
                        .append("</b>").append("<br>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("</div>")
                        .append(remoteContent)
                        .append("</div>")
                        .append("<br>");
            }
        }
        return content.toString();
    }

    /**
     * The bold header always shows IP and app. Start time, run time, request fields and trace
     * statistics appear only when a start time is present; each request field appears only if
     * non-empty, and passes through cleanXss.
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        String info = "<b>[" + Resources.getString("线程信息", "NewThreadDumpHandler_10", "bos-monitor") + "]&nbsp;&nbsp;";
        String content = Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-monitor") + ": " + threadDumpInfo.getIp()
                + "&nbsp;" + Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-monitor") + ": " + threadDumpInfo.getAppName() + "</b><br>";

        // Example: a start time, duration "1200", user "u1" and no URL give a start-time line with
        // run time 1200 ms plus a UserName line, and no URL line.
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            content += "&nbsp;&nbsp;" + Resources.getString("启动时间", "ThreadDumpHandler_1", "bos-monitor") + ": " + threadDumpInfo.getStartTime() + ", "
                    + Resources.getString("已运行", "ThreadDumpHandler_2", "bos-monitor") + ": " + threadDumpInfo.getDuration()
                    + Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor")
                    + (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? "" : ("<br>&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl())))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? "" : ("<br>&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName())))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? "" : ("<br>&nbsp;&nbsp;TenantId: " + cleanXss(threadDumpInfo.getTenantId())))
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? "" : ("<br>&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId())))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction()) ? "" : ("<br>&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction())))
                    + ((threadDumpInfo.getThreadTraceStatList() == null || threadDumpInfo.getThreadTraceStatList().size() == 0)
                        ? "" : ("<br><b>[" + (Resources.getString("线程统计", "ThreadDumpHandler_5", "bos-monitor")) + "]</b><br>"
                            + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList())))
                    + "<br>";
        }
        info += content;
        return info;
    }

    /**
     * Replaces quote, angle-bracket and slash characters with HTML entities; null or empty input
     * is returned as it is.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            // The slash goes last. None of the entities produced before it contain a slash, so
            // this step leaves them unchanged.
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }

    /**
     * One block per current method span. The list must not be null, since isEmpty is called on it
     * directly.
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // A random id shared by the view link, its modal and the modal's close span; openModal
            // finds the last two through the -modal and -span suffixes.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<b>[")
                    .append(Resources.getString("当前方法", "ThreadDumpHandler_7", "bos-monitor"))
                    .append("]</b> ").append(" ")
                    .append(Resources.getString("开始时间", "ThreadDumpHandler_8", "bos-monitor"))
                    .append(": ")
                    .append(memSpanInfo.getMethodStartTime())
                    .append(", ")
                    .append(Resources.getString("已执行", "ThreadDumpHandler_9", "bos-monitor"))
                    .append(": ")
                    .append(memSpanInfo.getMethodDuration())
                    .append(Resources.getString("毫秒", "ThreadDumpHandler_10", "bos-monitor"))
                    .append(", ")
                    .append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-monitor"))
                    .append(": ");
            // Method text containing "[" is cut before the bracket, and the full text goes into a
            // modal. Example: "a.B.m[x=1]" shows "a.B.m" plus a view link whose modal holds
            // "a.B.m[x=1]".
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                content
                        .append(memSpanInfo.getExecuteMethod(), 0, memSpanInfo.getExecuteMethod().indexOf("["))
                        .append("<a id=").append(btnId).append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\">查看</a>")
                        .append("<div id=").append(btnId).append("-modal class=\"modal\"><div class=\"modal-content\"><span id=").append(btnId).append("-span class=\"close\">&times;</span>")
                        .append("<h3>").append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-monitor")).append("</h3>")
                        .append("<p>").append(memSpanInfo.getExecuteMethod()).append("</p></div></div>");
            } else {
                content
                        .append(memSpanInfo.getExecuteMethod())
                        .append("<br>");
            }
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    // Details with the key "service" are left out of the listing.
                    if ("service".equals(detail.getKey())) {
                        continue;
                    }
                    content.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                            .append("[ ").append(detail.getKey()).append(" ]: ").append(detail.getValue());
                }
            }
            content.append("<br>");
        }
        return content.toString();
    }

    /**
     * One line per trace statistic type, showing execution count, total time and average time in
     * milliseconds.
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content
                    .append("&nbsp;&nbsp;")
                    .append(threadTraceStat.getType())
                    .append(": ")
                    .append(Resources.getString("执行次数", "NewThreadDumpHandler_1", "bos-monitor"))
                    .append(": ")
                    .append(threadTraceStat.getExecCount())
                    .append(", ")
                    .append(Resources.getString("总时间", "NewThreadDumpHandler_2", "bos-monitor"))
                    .append(": ")
                    .append(threadTraceStat.getTotalDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor"))
                    .append(", ")
                    .append(Resources.getString("平均时间", "NewThreadDumpHandler_3", "bos-monitor"))
                    .append(": ")
                    .append(threadTraceStat.getAvgDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor"))
                    .append("<br>");
        }
        return content.toString();
    }

    /**
     * Lists the frames, folding those after the first rowParam into a hidden div with an expand
     * link. Example with rowParam 20: 25 frames show 20 and hide 5, while 10 frames show all and
     * add no link.
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<b>[").append(Resources.getString("线程堆栈", "ThreadDumpHandler_12", "bos-monitor")).append("]</b><br>");
        int line = rowParam;
        // The same suffix X makes the div hide-X and the link more-X, the pairing showMore and
        // showLess rely on.
        String divId = UUID.randomUUID().toString().split("-")[0];
        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("&nbsp;&nbsp;at ").append(stackTrace).append("<br>");
            // The div opens right after frame number rowParam, so it opens only when there are at
            // least rowParam frames. Afterwards line goes negative and never reaches zero again,
            // so the div opens once.
            if (--line == 0) {
                formatStackTrace.append("<div id=hide-").append(divId).append(" name='hide' style=\"display: none\">");
            }
        }
        // line <= 0 exactly when the div was opened, so the div is closed and the link added only
        // in that case. With exactly rowParam frames the div is empty, but the link still appears.
        if (line <= 0) {
            formatStackTrace
                    .append("</div>")
                    .append("<a href=\"javascript:void(0);\" onclick=\"showMore(this.id)\" id=more-").append(divId).append(" name='more'>展开</a>");
        }

        return formatStackTrace.toString();
    }


    /**
     * Entries are appended as given, with no separator or escaping, after a red header; an empty
     * list adds nothing to the page.
     */
    private String deadLockListToHTML(List<String> deadLockList) {
        if (deadLockList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
        for (String deadLock : deadLockList) {
            content.append(deadLock);
        }
        return content.toString();
    }

    /**
     * Returns the label plus a select in which the one selected option matches the mask in
     * selected. Each option's value holds the live and threadname pairs for its label.
     */
    private String getThreadTypeSelectHTML() {
        String select = Resources.getString("线程类型", "NewThreadDumpHandler_7", "bos-monitor");
        String options;
        // Cases by mask: 8 is all threads, 9 service, 10 web, 11 web and service, 13 live service,
        // 14 live web, 15 live web and service.
        switch (selected) {
            // all threads
            case 1 << 3:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false selected>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // service threads
            case (1 << 3) + (1 << 0):
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false selected>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // web threads
            case (1 << 3) + (1 << 1):
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false selected>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // web and service threads
            case (1 << 3) + (1 << 1) + (1 << 0):
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false selected>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // live service threads
            case (1 << 3) + (1 << 2) + (1 << 0):
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true selected>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // live web and service threads
            case (1 << 3) + (1 << 2) + (1 << 1) + (1 << 0):
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true selected>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // live web threads
            case (1 << 3) + (1 << 2) + (1 << 1):
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true selected>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            // Covers 12, the no-filter mask, and any other value, selecting all live threads.
            default:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true selected>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
        }
        return select + options;
    }

    /**
     * Builds the page head, styles, script, filter form and float bar. It reads EXCEPTION_NODES
     * slot 0 without a check, so it relies on asynGetAllThreadDumpInfoList having run first in the
     * same request.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);

        String title = Resources.getString("线程监控", "ThreadDumpAllHandler_1", "bos-monitor");
        String APP_NAME = Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-monitor");
        String IP = Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-monitor");

        String select = getThreadTypeSelectHTML();

        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;
        // With all apps selected, the IP dropdown lists every node; otherwise it lists only the
        // chosen app's IPs, which is empty for an unknown app.
        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME)
                    .append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> <option value=* selected=selected>全部</option>");
        } else {
            ipList = new ArrayList<>(appNameAndIpMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME)
                    .append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> <option value=*>全部</option>");
        }
        // Changing the app select calls getIP, which refreshes the IP options through the AJAX
        // branch of handle0 without reloading the page.
        for (String appName : appNameSet) {
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected=selected>").append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName).append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect;
        if (ipParam.equals("*")) {
            ipSelect = new StringBuilder(IP)
                    .append("<select name=ip style=\"width: 160;\" id=ip><option value=* selected=selected>全部</option>");
        } else {
            ipSelect = new StringBuilder(IP)
                    .append("<select name=ip style=\"width: 160;\" id=ip><option value=*>全部</option>");
        }
        for (String ip : ipList) {
            // IPs whose fetch failed in this request are shown red, whether or not they are
            // selected.
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>") .append(ip).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ip).append("</option>");
                }
            } else {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected=selected>") .append(ip).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(ip).append("</option>");
                }
            }
        }
        ipSelect.append("</select>");

        // The node count in the heading covers the whole cluster list, not the filtered one. The
        // form submits back to ./newthreaddump by GET, so every field becomes a query parameter
        // that handle0 reads.
        return "<title>" + title + "</title>"
                + "<center><h1>"
                + title + "(" + nodeInfoList.size() + (Resources.getString("个节点)", "ThreadDumpAllHandler_2", "bos-monitor"))
                + "</h1></center>"
                + CSS
                + SCRIPT
                + ("<form name=input action=./newthreaddump method=get>"
                    + select + "&nbsp;&nbsp;"
                    + appNameSelect + ipSelect + "&nbsp;&nbsp;"
                    + (Resources.getString("包含关键字", "NewThreadDumpHandler_5", "bos-monitor"))
                    + ":&nbsp;<input type=text name=key style=\"width: 150\" value='"
                    + cleanXSSParam(keyParam) + "'>&nbsp;&nbsp;"
                    + (Resources.getString("排除关键字", "NewThreadDumpHandler_6", "bos-monitor"))
                    + ":&nbsp;<input type=text name=excludeKey style=\"width: 150\" value='"
                    + cleanXSSParam(excludeKeyParam) + "'>&nbsp;&nbsp;"
                    + (Resources.getString("堆栈展开行数", "NewThreadDumpHandler_12", "bos-monitor"))
                    + ":&nbsp;<input type=text name=row style=\"width: 50\" value='"
                    + (isOpenParam ? "" : rowParam) + "'>&nbsp;&nbsp;" +
                    "<label for=\"cbox\">展开全部堆栈</label><input type=\"checkbox\" name=\"isOpen\" value=\"true\"" + (isOpenParam ? "checked" : "") + " style=\"zoom: 150%;\">" +
                    "&nbsp;&nbsp;<input type=submit value=" + (Resources.getString("查询", "NewThreadDumpHandler_4", "bos-monitor")) + " style=\"width: 60\"></form><br>")
                + FLOAT;
    }

    /**
     * Turns the row field into the fold threshold, defaulting to 20.
     */
    private int rowParamToInt(String rowParam) {
        int row = 20;
        try {
            int parseRow = Integer.parseInt(rowParam);
            // Examples: "35" gives 35, and "0" or "-3" give 20. Null and "abc" make parseInt
            // throw, and the catch turns that into 20.
            return parseRow <= 0 ? row : parseRow;
        } catch (Exception e) {
            return row;
        }
    }
}
