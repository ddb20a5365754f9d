package zenveVia.graphConsumer;

import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.Shard;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import zenveVia.commonTypes.CNetAugmentation;
import zenveVia.commonTypes.CNetType;
import zenveVia.commonTypes.DependencyGraph;
import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

/**
 * One instance drives the whole consumer. It starts one reader thread per shard of the
 * graph-update and trace streams, lets only one kind read at a time, and persists shared state at
 * every switch.
 */
public class GraphConsumer {
	
	// you might want to change this to take it as a parameter
	public final String graphInputStreamName="GraphUpdateStream";
    public final String traceInputStreamName="TraceStream";
	// you might want to change this 
	public final String graphOutputFileName="zenveVia.graph.dot";
	
	public AmazonKinesisClient amazonKinesisClient;
	
	public CloudWatchReporter graphInputReporter;
	public CloudWatchReporter traceInputReporter;
	
	public DependencyGraph DG=new DependencyGraph();
	
	// to draw graph
	public Graph<String, String> g = new DirectedSparseGraph<String, String>();
	public VisualizationViewer<String, String> vv; 
	
	public HashMap<CNetAugmentation,Long> cnetaugs=new HashMap<CNetAugmentation,Long>();
	
	// flags to alternate between reading graph updates and traces
	public volatile boolean graphTurn, traceTurn;
	
	// how many reading threads are running; changed and read under the lock of this object, which
	// switchTurn holds while it sets the flags
	public Short graphRunning, traceRunning;
	
	// how long should I sleep between reading record batches from kinesis
	public long graphThreadsleep,traceThreadsleep;
	
	// ratio between the length of a trace turn and a graph turn; default 10
	public float graphTraceRatio;
	
	// previous turn counts as traces, so graph consumers go first
	private boolean tracePreviousTurn=true;
	
	// switch to traces or graph
	public void switchTurn() {
		// Only one of the two branches runs per call, because tracePreviousTurn flips only at the
		// end. The current side is switched off first, and its running counter must drain to zero
		// before persist runs and before the other side is switched on.
		if(tracePreviousTurn) {
			// switch off traceturn
			traceTurn=false;
			System.err.println("== Previous turn was traceConsumers, switching off the traceConsumers (graphTraceRation = "+graphTraceRatio+")");
		    // wait for all traceConsumers to go off			
			while(traceRunning>0) {
				// The timed wait doubles as a poll interval; the loop re-checks the counter after
				// each timeout.
				synchronized (this) {
					try {
						wait(traceThreadsleep);
					} catch (InterruptedException e) {	
					}
				}
			}
			// persist all
			persist();
			// switch on graphTurn
			graphTurn=true;		    	
		}
		
		if(!tracePreviousTurn) {
			// switch off graphturn
			graphTurn=false;
			System.err.println("== Previous turn was graphConsumers, switching off the graphConsumers (graphTraceRation = "+graphTraceRatio+")");
		    // wait for all graphConsumers to go off			
			while(graphRunning>0) {
				synchronized (this) {
					try {
						wait(graphThreadsleep);	
					} catch (InterruptedException e) {	
					}
				}
			}
			// persist all
			persist();
			// switch on traceTurn
			traceTurn=true;						
		}
		
		// note who had turn now
		tracePreviousTurn=! tracePreviousTurn;
		
	}
	
	// write all persistent results to respective files
	private void persist() {
		
		// DG, cnetaugs and g are written in this order, and runme reads them back in the same
		// order, so both sides must change together. Write failures are printed or dropped and
		// turn switching goes on.
		try {
			System.err.print("== Persisting");
			File f = new File("graphconsumer.persistedCounts");

			try
			{
				ObjectOutputStream	oos=new ObjectOutputStream(new FileOutputStream(f,false));
				oos.writeObject(DG);
				oos.writeObject(cnetaugs);
				oos.writeObject(g);
				oos.close();
			}
			catch(FileNotFoundException e) {e.printStackTrace();}
			catch(IOException e){e.printStackTrace();}
			catch(Exception e) {}



			// The forward file holds only SUCC augmentations and the backward file only PRED ones.
			// Each other event gets one DOT edge labelled with the count, e.g. event a with others
			// b and c at count 3 gives a -> b and a -> c, both labelled "SUCC: 3".
			PrintStream	out = new PrintStream(new File("zenveVia.graph.forward.dot"));
			out.println("digraph \"Augmented CNet\" {");
			out.println("  rankdir=LR;"); 
			out.println("  size=\"8,8\";");

			for(Map.Entry<CNetAugmentation, Long> cnetaug: cnetaugs.entrySet())
				if(cnetaug.getKey().getDir()==CNetType.SUCC)
					for(String v: cnetaug.getKey().getOthers())
						out.println("  "+cnetaug.getKey().getEvent()+" -> "+v+" [label=\"SUCC: "+cnetaug.getValue()+"\"]; ");

			out.println("}");
			out.close();


			out = new PrintStream(new File("zenveVia.graph.backward.dot"));
			out.println("digraph \"Augmented CNet\" {");
			out.println("  rankdir=LR;"); 
			out.println("  size=\"8,8\";");


			for(Map.Entry<CNetAugmentation, Long> cnetaug: cnetaugs.entrySet())
				if(cnetaug.getKey().getDir()==CNetType.PRED)
					for(String v: cnetaug.getKey().getOthers())
						out.println("  "+cnetaug.getKey().getEvent()+" -> "+v+" [label=\"PRED: "+cnetaug.getValue()+"\"]; ");

			out.println("}");	
			out.close();
			System.err.println(" ... done");
		}
		catch(IOException e){}

	}
	
	public void runme(String args[]) {
	
		// threadsleep is in milliseconds and seeds both the graph and the trace sleep. The ratio
		// is read only when exactly four arguments are given.
		if(args.length < 3) {
			System.err.println("Usage: GraphConsumer credentialFileName awsProfileName threadsleep [graphTraceRatio]");
			System.exit(-1);
		}
		String credentialFileName=args[0];
		String awsProfileName=args[1];
		graphThreadsleep=Long.parseLong(args[2]);
		traceThreadsleep=graphThreadsleep;
		graphTraceRatio=10;		// default ratio
 			
		if(args.length==4)  graphTraceRatio=Float.parseFloat(args[3]);
		
		// Create a Kinesis client using given profileName from given credential file
		amazonKinesisClient = new AmazonKinesisClient(new ProfilesConfigFile(credentialFileName).
				getCredentials(awsProfileName));
		
		AmazonCloudWatchClient amazonCloudWatchClient = new AmazonCloudWatchClient(new ProfilesConfigFile(credentialFileName).
				getCredentials(awsProfileName));
		
		graphInputReporter = new CloudWatchReporter(amazonCloudWatchClient,"ReadRecords",graphInputStreamName);
		traceInputReporter = new CloudWatchReporter(amazonCloudWatchClient,"ReadRecords",traceInputStreamName);
		graphInputReporter.start();
		traceInputReporter.start();
		
		// Obtain a list of all input and output Shards of every Input Stream
		List<Shard> traceInputShards = Functions.getInputShards(amazonKinesisClient, traceInputStreamName);
		List<Shard> graphInputShards = Functions.getInputShards(amazonKinesisClient, graphInputStreamName);
		if(traceInputShards == null || graphInputShards == null) {
			return;
		}
		
		// read in previously persisted counts of graph and patterns
		File f = new File("graphconsumer.persistedCounts");
		
		// A missing or unreadable file keeps the empty defaults. A read that fails part way keeps
		// whatever objects were already replaced.
		try
		{
			ObjectInputStream ois=new ObjectInputStream(new FileInputStream(f));
			DG = (DependencyGraph)ois.readObject();
			cnetaugs = (HashMap<CNetAugmentation, Long>)ois.readObject();
			g = (DirectedSparseGraph<String, String>)ois.readObject();
			ois.close();
		}
		catch(Exception e) {}
		
		// setup graphic visualiser if possible
				
		if(!GraphicsEnvironment.isHeadless()) {
			// The viewer is built over the restored g, so earlier edges show at once. When
			// headless, vv stays null, and the reader threads check headlessness before touching
			// it.
			Layout<String, String> layout = new FRLayout<String, String>(g);
			layout.setSize(new Dimension(800,800)); // sets the initial size of the space

			vv = new VisualizationViewer<String, String>(layout);
			vv.setPreferredSize(new Dimension(800,800)); //Sets the viewing area size

			vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
			vv.getRenderContext().setEdgeLabelTransformer(new ToStringLabeller());
			vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);

			DefaultModalGraphMouse<?, ?> gm = new DefaultModalGraphMouse<String, String>();
			gm.setMode(ModalGraphMouse.Mode.TRANSFORMING);
			vv.setGraphMouse(gm);

			JFrame frame = new JFrame("Interactive Graph View");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(vv);
			frame.pack();
			frame.setVisible(true);
		}
		
		// started
		graphTurn=false;
		// Both turns stay off until the first switchTurn. Since tracePreviousTurn starts true,
		// graph readers get the first turn.
		traceTurn=false;
		graphRunning=0;
		traceRunning=0;
		GraphConsumerThread t;
		
		for(int i=0;i<graphInputShards.size();i++) {
			t=new GraphConsumerThread(graphInputShards.get(i),this);
			t.setName("GraphConsumerThread_"+graphInputShards.get(i).getShardId());
			t.start();
		}
		
		for(int i=0;i<traceInputShards.size();i++) {
			TraceConsumerThread t1=new TraceConsumerThread(traceInputShards.get(i),this);
			t1.setName("TraceConsumerThread_"+traceInputShards.get(i).getShardId());
			t1.start();
		}
		
		// start turn-taking
		while(true) synchronized(this){

			switchTurn();

			try {
				// A trace turn lasts graphTraceRatio seconds rounded to milliseconds, e.g. ratio
				// 2.5 gives 2500 ms. The graph threads change the ratio at run time, so each turn
				// uses the current value.
				if(graphTurn) wait(1000); /* one second idle while graph running */
				else wait(Math.round(1000*graphTraceRatio)); /* trace turn lasts graphTraceRatio seconds */
			} catch (InterruptedException e) {}
		}

    
	}
	
	public static void main(String[] args) {
	
		GraphConsumer gc =new GraphConsumer();
		gc.runme(args);
	}

	

}
