/**
 * Thread that asks its owning Login to move to channel 2 through nextchannel.
 */
class Channel2Thread extends Thread  
{
    private final Login owner;
    
    Channel2Thread ( Login owner )
    {
        super();
        this.owner = owner;
    }
    public void run()
    {
        owner.nextchannel("&CH = 2 ");
    }
  
}
