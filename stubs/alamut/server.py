#!/usr/bin/env python3
# Stand-in for Alamut's local HTTP interface; it is NOT Alamut. Alamut is a desktop program that
# listens on localhost:10000; the viewer's AlamutSearchPlugin asks it for its version and asks it
# to show variants. This answers those two requests and prints each asked variant, so the
# viewer's "Open in Alamut" runs:
#   GET /version                          -> a version text (non-empty means "Alamut is running")
#   GET /show?request=Chr1(GRCh37):500T>C -> "OK", and the request is printed (and logged)
# Anything else gets 404. It listens on 127.0.0.1 only.
#   python3 stubs/alamut/server.py [--port 10000] [--log requests.txt]
import argparse
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = "Alamut stand-in 1.0"


class Handler(BaseHTTPRequestHandler):
	log_file = None

	def answer(self, code, text):
		body = text.encode("utf-8")
		self.send_response(code)
		self.send_header("Content-Type", "text/plain; charset=utf-8")
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		url = urllib.parse.urlsplit(self.path)
		if url.path == "/version":
			self.answer(200, VERSION)
		elif url.path == "/show":
			# The plugin puts the request unencoded after "request=", so it is read from the raw
			# query ("+" stays a plus, as in c.100+2T>C).
			query = url.query
			request = urllib.parse.unquote(query[len("request="):]) if query.startswith("request=") else ""
			if not request:
				self.answer(400, "missing request")
				return
			print("show " + request, flush=True)
			if self.log_file:
				with open(self.log_file, "a", encoding="utf-8") as log:
					log.write(request + "\n")
			self.answer(200, "OK")
		else:
			self.answer(404, "not found")

	def log_message(self, format, *args):
		pass


def main():
	parser = argparse.ArgumentParser(description="Alamut stand-in (localhost HTTP interface)")
	parser.add_argument("--port", type=int, default=10000)
	parser.add_argument("--log", help="file that receives one line per shown variant")
	args = parser.parse_args()
	Handler.log_file = args.log
	server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
	print("Alamut stand-in on 127.0.0.1:%d" % args.port, flush=True)
	server.serve_forever()


if __name__ == "__main__":
	main()
