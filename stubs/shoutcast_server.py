#!/usr/bin/env python3
# Stands in for the Shoutcast/HTTP server behind the app's remote and live-stream tracks
# (res/values/audio_tracks.xml): http://localhost:8765/files/track_4.wav and http://localhost:8765/live.
#
#   python3 stubs/shoutcast_server.py --port 8765
#
# /live        streams a WAV file without end: one header, then its samples looped at the real byte rate
#              until the client goes away. Counts the listeners: current, peak, unique by client address.
# /7.html      the Shoutcast v1 status page from those counts:
#              <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
#              bitrate,songtitle</body></html>
# /files/NAME  a file of the media folder, for download, with Content-Type and Content-Length.
# Standard library only.
import argparse
import os
import struct
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
MIME_TYPES = {'.wav': 'audio/wav', '.mp3': 'audio/mpeg', '.ogg': 'audio/ogg'}


class Station:
    """The streamed file and the listener counts."""

    def __init__(self, path, title, max_listeners):
        with wave.open(path, 'rb') as w:
            self.channels = w.getnchannels()
            self.sample_width = w.getsampwidth()
            self.frame_rate = w.getframerate()
            self.samples = w.readframes(w.getnframes())
        self.byte_rate = self.frame_rate * self.channels * self.sample_width
        self.bitrate = self.byte_rate * 8 // 1000
        self.title = title
        self.max_listeners = max_listeners
        self.current = 0
        self.peak = 0
        self.unique = set()
        self.lock = threading.Lock()

    def header(self):
        # A WAV header whose sizes say "as long as it can be": the stream has no end.
        size = 0x7FFFFFFF
        block = self.channels * self.sample_width
        return (b'RIFF' + struct.pack('<I', size) + b'WAVEfmt '
                + struct.pack('<IHHIIHH', 16, 1, self.channels, self.frame_rate, self.byte_rate, block,
                              self.sample_width * 8)
                + b'data' + struct.pack('<I', size - 36))

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.unique.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def status(self):
        with self.lock:
            return '%d,1,%d,%d,%d,%d,%s' % (self.current, self.peak, self.max_listeners, len(self.unique),
                                            self.bitrate, self.title)


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.0: the live body ends when the connection closes.
    protocol_version = 'HTTP/1.0'

    def do_GET(self):
        path = self.path.split('?', 1)[0]
        if path == '/live':
            self.live()
        elif path == '/7.html':
            self.send_body(('<html><body>%s</body></html>' % self.server.station.status()).encode('utf-8'),
                           'text/html; charset=utf-8')
        elif path.startswith('/files/'):
            self.file(os.path.basename(path[len('/files/'):]))
        else:
            self.send_error(404)

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def file(self, name):
        path = os.path.join(self.server.media, name)
        if not name or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, 'rb') as f:
            body = f.read()
        self.send_body(body, MIME_TYPES.get(os.path.splitext(name)[1].lower(), 'application/octet-stream'))

    def live(self):
        station = self.server.station
        self.send_response(200)
        self.send_header('Content-Type', 'audio/wav')
        self.send_header('icy-name', station.title)
        self.send_header('icy-br', str(station.bitrate))
        self.end_headers()
        station.join(self.client_address[0])
        try:
            self.wfile.write(station.header())
            # Quarter-second chunks, sent no faster than they play.
            chunk = max(station.byte_rate // 4 // (station.channels * station.sample_width), 1) \
                * station.channels * station.sample_width
            position = 0
            start = time.monotonic()
            sent = 0
            while True:
                end = position + chunk
                data = station.samples[position:end]
                if end >= len(station.samples):
                    end -= len(station.samples)
                    data += station.samples[:end]
                position = end
                self.wfile.write(data)
                self.wfile.flush()
                sent += len(data)
                delay = start + sent / station.byte_rate - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            pass
        finally:
            station.leave()


def main():
    parser = argparse.ArgumentParser(description='Local stand-in for a Shoutcast/HTTP server.')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--media', default=os.path.join(HERE, 'media'), help='folder of the files served')
    parser.add_argument('--stream', default='track_4.wav', help='WAV file of the media folder streamed on /live')
    parser.add_argument('--title', help='song title on 7.html (default: the streamed file name)')
    parser.add_argument('--max-listeners', type=int, default=32)
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    server.media = args.media
    server.station = Station(os.path.join(args.media, args.stream),
                             args.title or os.path.splitext(args.stream)[0], args.max_listeners)
    print('Serving on http://127.0.0.1:%d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
