/*
 * Stand-in for the portal server that the app's RemoteConnection talks to: the real one can't be
 * had here. It listens on localhost:8080, the address data.Constants.APP_URL names, and does the
 * work itself from what it is sent ({"data":{...}}):
 *   POST portal/calc/sendGroundPressureEmail  writes the message into outbox/ instead of mailing it
 *   POST portal/calc/getGroundPressurePDF     writes a PDF into files/ and answers its path
 *   GET  files/NAME.pdf                       serves that PDF (the link the app texts)
 * Start it with `mvn test-compile exec:java`; its folders are under target/portal.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PortalServer
{
    interface Action
    {
        JSONObject answer( JSONObject data ) throws Exception;
    }

    public static void main( String[] args ) throws IOException
    {
        File folder = new File( "target/portal" );
        start( 8080, folder );
        System.out.println( "Portal stand-in on http://localhost:8080/, writing to " + folder.getAbsolutePath() );
    }

    public static HttpServer start( int port, File folder ) throws IOException
    {
        File outbox = new File( folder, "outbox" );
        File files = new File( folder, "files" );
        outbox.mkdirs();
        files.mkdirs();

        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        post( server, "sendGroundPressureEmail", data -> {
            String email = data.optString( "email" );
            if( !email.matches( "(?s).+@.+" ) )
            {
                return new JSONObject().put( "sent", false ).put( "error", "'" + email + "' is not an email address" );
            }
            List<String> message = new ArrayList<>();
            message.add( "To: " + email );
            message.add( "Subject: Ground pressure results" );
            message.add( "" );
            message.addAll( lines( data ) );
            Files.write( File.createTempFile( "results-", ".txt", outbox ).toPath(), message );
            return new JSONObject().put( "sent", true );
        } );
        post( server, "getGroundPressurePDF", data -> {
            File pdf = File.createTempFile( "results-", ".pdf", files );
            try( PDDocument document = new PDDocument() )
            {
                PDPage page = new PDPage();
                document.addPage( page );
                try( PDPageContentStream text = new PDPageContentStream( document, page ) )
                {
                    text.beginText();
                    text.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 11 );
                    text.setLeading( 16 );
                    text.newLineAtOffset( 50, 740 );
                    text.showText( "Ground pressure results" );
                    for( String line : lines( data ) )
                    {
                        text.newLine();
                        text.showText( line );
                    }
                    text.endText();
                }
                document.save( pdf );
            }
            catch( Exception e )
            {
                pdf.delete();
                return new JSONObject().put( "path", "" ).put( "error", String.valueOf( e.getMessage() ) );
            }
            return new JSONObject().put( "path", "files/" + pdf.getName() );
        } );
        server.createContext( "/files/", exchange -> {
            File pdf = new File( files, new File( exchange.getRequestURI().getPath() ).getName() );
            if( pdf.isFile() )
            {
                exchange.getResponseHeaders().set( "Content-Type", "application/pdf" );
                send( exchange, 200, Files.readAllBytes( pdf.toPath() ) );
            }
            else
            {
                send( exchange, 404, "Not found".getBytes( StandardCharsets.UTF_8 ) );
            }
        } );
        server.start();
        return server;
    }

    /** One line per figure and field the app sent, in the order it sent them. */
    private static List<String> lines( JSONObject data )
    {
        List<String> lines = new ArrayList<>();
        for( Iterator<String> keys = data.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            lines.add( key + ": " + data.opt( key ) );
        }
        return lines;
    }

    private static void post( HttpServer server, String action, Action handler )
    {
        server.createContext( "/portal/calc/" + action, exchange -> {
            try
            {
                String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
                JSONObject answer = handler.answer( new JSONObject( body ).getJSONObject( "data" ) );
                exchange.getResponseHeaders().set( "Content-Type", "application/json" );
                send( exchange, 200, answer.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
            catch( Exception e )
            {
                send( exchange, 400, String.valueOf( e.getMessage() ).getBytes( StandardCharsets.UTF_8 ) );
            }
        } );
    }

    private static void send( HttpExchange exchange, int status, byte[] body ) throws IOException
    {
        exchange.sendResponseHeaders( status, body.length );
        exchange.getResponseBody().write( body );
        exchange.close();
    }
}
