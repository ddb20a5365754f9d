// Stand-in for AWS CloudWatch (no npm package serves one). It takes PutMetricData, prints one line
// per datum (namespace, metric name, dimensions, value, unit) and answers it; any other action
// gets an error answer. It reads both wire forms of the action: the query protocol (form fields
// Namespace, MetricData.member.N.MetricName, ...) and RPC v2 CBOR, which the AWS SDK for Java
// 1.12.797 sends (POST /service/GraniteServiceVersion20100801/operation/PutMetricData).
// Usage: node cloudwatch.js [port]   (default 4582)
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');
const cbor = require('cbor');

const xmlns = 'http://monitoring.amazonaws.com/doc/2010-08-01/';

function printData(namespace, data) {
  for (const datum of data) {
    const dimensions = (datum.Dimensions || []).map((d) => `${d.Name}=${d.Value}`);
    console.log(`${new Date().toISOString()} ${namespace} ${datum.MetricName} [${dimensions.join(',')}] ` +
      `${datum.Value} ${datum.Unit || ''}`);
  }
}

// MetricData.member.N.X and MetricData.member.N.Dimensions.member.M.X as a list of objects
function members(form, prefix) {
  const list = [];
  for (let n = 1; [...form.keys()].some((k) => k.startsWith(`${prefix}.member.${n}.`)); n++) {
    const item = {};
    for (const [key, value] of form) {
      const field = key.startsWith(`${prefix}.member.${n}.`) && key.slice(`${prefix}.member.${n}.`.length);
      if (field && !field.includes('.')) item[field] = value;
    }
    item.Dimensions = members(form, `${prefix}.member.${n}.Dimensions`);
    list.push(item);
  }
  return list;
}

function query(req, body, res, requestId) {
  const form = new URLSearchParams(body.toString());
  if (form.get('Action') !== 'PutMetricData') {
    res.writeHead(400, { 'Content-Type': 'text/xml' });
    res.end(`<ErrorResponse xmlns="${xmlns}"><Error><Type>Sender</Type><Code>InvalidAction</Code>` +
      `<Message>The stand-in takes PutMetricData only</Message></Error><RequestId>${requestId}</RequestId></ErrorResponse>`);
    return;
  }
  printData(form.get('Namespace'), members(form, 'MetricData'));
  res.writeHead(200, { 'Content-Type': 'text/xml' });
  res.end(`<PutMetricDataResponse xmlns="${xmlns}"><ResponseMetadata><RequestId>${requestId}</RequestId>` +
    '</ResponseMetadata></PutMetricDataResponse>');
}

function rpcCbor(req, body, res, requestId) {
  const headers = { 'Content-Type': 'application/cbor', 'smithy-protocol': 'rpc-v2-cbor', 'x-amzn-requestid': requestId };
  if (!req.url.endsWith('/operation/PutMetricData')) {
    res.writeHead(400, headers);
    res.end(cbor.encode({ __type: 'InvalidAction', message: 'The stand-in takes PutMetricData only' }));
    return;
  }
  const input = body.length ? cbor.decodeFirstSync(body) : {};
  printData(input.Namespace, input.MetricData || []);
  res.writeHead(200, headers);
  res.end(cbor.encode({}));
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    let body = Buffer.concat(chunks);
    if (req.headers['content-encoding'] === 'gzip') body = zlib.gunzipSync(body);
    (req.headers['smithy-protocol'] === 'rpc-v2-cbor' ? rpcCbor : query)(req, body, res, crypto.randomUUID());
  });
}).listen(Number(process.argv[2] || 4582), 'localhost');
